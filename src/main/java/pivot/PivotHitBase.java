package pivot;

abstract class PivotHitBase extends MouseHandler
{
}
