package formula;

/**
 * A jump that depends on the value on top of the stack: the condition of the if function
 * (ShortCircuitToken) or the index of the choose function (BlockToken).
 */
public abstract class JumpToken extends GotoToken
{
    JumpToken() { }
}
