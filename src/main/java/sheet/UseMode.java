/*
 * Three shared instances compared by identity; the private constructor prevents creating more.
 */
package sheet;

public final class  UseMode
{
	public static UseMode USE_ALWAYS=new UseMode(),USE_NEVER=new UseMode(),USE_AUTO=new UseMode();

	private UseMode()
	{}
}
