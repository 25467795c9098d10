package com.elvirix.obfuscated;

/**
 *
 * Geographische Berechnungen.
 */
public class GeoUtils
{

	public static double KM_PER_DEGREE = 111.12;
	
	public static double greatCircleDistanceKm(
		PositionSource source, PositionSource target)
	{
		// getX is passed as longitude and getY as latitude.
		return haversineKm( source.getX(), source.getY(), target.getX(), target.getY());
	}
	
	/**
	 * Spherical law of cosines on a sphere of radius 6371 km. Arguments are in degrees, with
	 * longitude before latitude.
	 */
	public static double haversineKm(double long1, double lat1, double long2, double lat2)
	{
		return MathUtils.acos(Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
			* Math.cos(Math.toRadians(long2) - Math.toRadians(long1))) * 6371; // kilometer
	}
	
	public static double distanceMeters(
		PositionSource source, PositionSource target)
	{	
        return greatCircleDistanceKm(source, target) * 1000;
	}
	
}
