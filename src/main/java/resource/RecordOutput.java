package resource;

/**
 * Tags a writer that puts its data out as records.
 */
public interface RecordOutput
{
} // RecordOutput
