package app.geometry;

/**
 * Sides of a right triangle from its hypotenuse and an angle in degrees.
 */
public class Trigonometry
{
    public static double getAdjacent(double hypotenuse, double degrees)
    {
        return hypotenuse * Math.cos(Math.toRadians(degrees));
    }

    public static double getOpposite(double hypotenuse, double degrees)
    {
        return hypotenuse * Math.sin(Math.toRadians(degrees));
    }
}
