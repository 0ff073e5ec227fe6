package pivot;

public class DataFieldSettingsImpl implements DataFieldSettings
{
}
