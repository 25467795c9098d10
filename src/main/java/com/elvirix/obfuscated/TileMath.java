package com.elvirix.obfuscated;

/** Conversions between longitude/latitude, tile numbers, tile keys and quadkey strings.
 * 
 * <p>A tile key holds the zoom level in the bits from bit 40 upwards and the quadkey
 * digits below it, two bits per level, the first digit in bits 39 and 38.
 * <p>Quadkey strings use the letters a, b, c and d as digits.
 */
public class TileMath {
	/**
	 * Each digit stores the tile X bit as its high bit and the tile Y bit as its low bit, so b
	 * means odd X and c means odd Y.
	 */
	public static int DIGIT_A = 0;
	public static int DIGIT_B = 2;
	public static int DIGIT_C = 1;
	public static int DIGIT_D = 3;


	/**
	 * Converts a tile key into its quadkey string.
	 *   
	 * @param key tile key with the zoom level in the upper bits
	 * @return the quadkey, one letter per level
	 */
	public static String toQuadKey(long key){
		//get the zoom level
		int level = getLevel(key);
		//shift the quadkey digits down so that the last digit is in the lowest two bits
		long temp = key >> (20-level) * 2;
		String result = "";
		// A key holds at most 20 digits, in bits 39 down to 0. Example: level 2 with bits 39, 37
		// and 36 set gives "bd".
		for(int i =0; i < level && i <= 20;i++){
			// After the shift, digit i sits (level-1-i) bit pairs above the bottom; this mask
			// drops the level bits still in temp.
			long z = (temp & (3L << (level - 1 - i) * 2 ));
			if( z == ((long) DIGIT_A << (level - 1 - i) * 2)){
				result += "a";
			}else if( z == ((long) DIGIT_B << (level - 1 - i) * 2)){
				result += "b";		
			}else if( z == ((long) DIGIT_C << (level - 1 - i) * 2)){
				result += "c";		
			}else if( (z & temp) == ((long) DIGIT_D << (level - 1 - i) * 2)){
				result += "d";
			}
		}
		return result;
	}
	// Reversed: creates a key from a quadkey string that can be used like the original key.
	public static long fromQuadKey(String quadKey){
		long result = 0;
		// The string length is the level. Any character other than a to d adds nothing, the same
		// as 'a'.
		int temp = getKeyLength(quadKey);
		for(int i = 0; i < temp && i<= 20; i++){
			if(quadKey.charAt(i) == 'a'){
				result += ((long) DIGIT_A << (temp - i ) * 2);
			}else if(quadKey.charAt(i) == 'b'){
				result += ((long) DIGIT_B << (temp - i ) * 2);
			}else if(quadKey.charAt(i) == 'c'){
				result += ((long) DIGIT_C << (temp - i ) * 2);
			}else if(quadKey.charAt(i) == 'd'){
				result += ((long) DIGIT_D << (temp - i ) * 2);
			}
		}
		// Moves digit i to bits (19-i)*2, as keyFromTiles places it. Example: "bd" gives 44 before
		// this shift, then 2^39+2^37+2^36.
		result <<= (19-temp)*2;
		
		result += (long)  temp << 40;
		return  result;
	}
	
	/**
	 * Returns a long tile key for a position.
	 * 
	 * @param lon longitude
	 * @param lat latitude
	 * @param level the map zoom level (0 to n)
	 * @return  a long key that is really a level, quadkey tuple.
	*/

	public static long keyFromCoords(double lon,double lat,  int level){
		long key = 0;
		// Digit i is the lowest bit of the tile numbers at level i+1. Example: lon 90, lat 45,
		// level 1 gives tile (1, 0), digit b, key 2^39 + 2^40.
		for(int i = 0; i < level && i <= 20; i++ ){
			int tileX = tileX(lon, i+1);
			int tileY = tileY(lat, i+1);	
		
			key += (tileX % 2) * (1l << (19-i)*2+1 ) + (tileY % 2) * (1l << (19-i)*2) ;
		}
	
		return key +  ( (long) level << 40);
	}
	/**
	 * Returns a long tile key based on the tileX and tileY number.
	 *<p> This is the inverse of keyToTileX(long) and keyToTileY(long) for a zoom level.
	 * 
	 * @param tileX the tile X number
	 * @param tileY the tile Y number
	 * @param level the map zoom level (0 to n)
	 * @return  a long key that is really a level, quadkey tuple.
	 */
	public static long keyFromTiles(int tileX, int tileY,  int level){
		long key = 0;
		for(int i = 0; i < level && i <= 20; i++ ){
			// Digit i takes bit (level-1-i) of each tile number, so the top tile bit becomes the
			// first digit. Example: tile (3, 1) at level 2 gives digits b, d.
			key += ((tileX >> ((level-1)-i) )% 2) * (1l << (19-i)*2+1 ) + ((tileY >> ((level-1)-i)) % 2) * (1l << (19-i)*2) ;
		}
		return key +  ( (long) level << 40);
	}
	

	/**
	 * Creates the quadkey string for a position.
	 * The quadkey is a base 4 number with the alphabet a,b,c,d as the digits, one digit per level.
	 * <p> It builds the digits from {@link TileMath#tileX(double, int)} and {@link TileMath#tileY(double, int)}.
	 * @param lon longitude
	 * @param lat latitude
	 * @param level the map zoom level (0 to n)
	 * @return the quadkey
	 */
	public static String quadKeyFromCoords(double lon, double lat, int level) {
		StringBuffer quadKeyBuffer = new StringBuffer();
		int quadrant;
		for( int i = 0; i < level && i <= 20; i++){
			int tileX = tileX(lon, i + 1);
			int tileY = tileY(lat, i + 1);
			// Same digit rule as keyFromCoords, so the string matches toQuadKey of that key.
			quadrant = (tileX % 2) * 2 + tileY % 2;
			if(quadrant == DIGIT_A){
				quadKeyBuffer.append("a");
			}else if(quadrant == DIGIT_B){
				quadKeyBuffer.append("b");
			}else if(quadrant == DIGIT_C){
				quadKeyBuffer.append("c");
			}else if(quadrant == DIGIT_D){
				quadKeyBuffer.append("d");
			}			
		}
		return quadKeyBuffer.toString();
	}
	
	/**
	 * Returns the quadkey for a tile.
	 * It converts the key from {@link #keyFromTiles} with {@link #toQuadKey}.
	 * @param tileX
	 * @param tileY
	 * @param level
	 * @return the quad key
	 */
	public static String quadKeyFromTiles(int tileX, int tileY, int level){
		return toQuadKey(keyFromTiles(tileX, tileY, level));
	}
	
	/**
	 * Returns the number of tiles along one axis for a zoom level (2^level).
	 * @param level the map zoom level (0 to n)
	 * @return
	 */
	public static int tileCount(int level) {
		// Valid for levels 0 to 30; from 31 on the int shift overflows.
		return 1 << level;
	}

	/**
	 * Extracts the zoomlevel from the upper bits of the key.
	 * @param key the tile key
	 * @return the level (0 to n) encoded into the upper bits of the key
	 */
	public static int getLevel(long key) {
		// Everything from bit 40 upwards is read as the level.
		return (int)(key >> 40);
	}
	
	/**
	 * Returns the length of the quadkey (the ZoomLevel).
	 * It just returns the length of the string representation.
	 * @param quadkey
	 * @return
	 */
	public static int getKeyLength(String quadkey){
		return quadkey.length();
	}
	
	/**
	 * Converts a longitude to a fractional tile X number.
	 */
	public static double lonToTileX(double longitude, int level) {
		// Maps -180 to 0 and 180 to tileCount, one past the last tile. Example: lon 90 at level 1
		// gives 1.5.
		return  ((180 + longitude) / 360) * tileCount(level);
	}
	
	public static int tileX(double longitude, int level) {
		return (int) Math.floor(lonToTileX(longitude, level));
	}	
	
	public static double latToTileY(double latitude, int level) {
		// Latitude 0 gives half of tileCount and northern latitudes give smaller values; lat 45 at
		// level 1 gives about 0.72. Beyond about ±85.05 degrees the result leaves 0 to tileCount.
		return (1 - (MathUtils.log(Math.tan(latitude * Math.PI / 180.0) + 1.0 / Math.cos(latitude * Math.PI / 180.0)) / Math.PI)) / 2.0 * tileCount(level);
	}
	
	public static int tileY(double latitude, int level) {
		return (int) Math.floor(latToTileY(latitude, level));
	}
	
	/**
	 * Returns the longitude equivalent of a tileX.
	 * It is the inverse of tileX(lon).
	 * @param tileX	the whole or fractional TileX number
	 * @param level
	 * @return
	 */
	public static double tileXToLon(double tileX, int level) {
		return (tileX / tileCount(level)) * (360.0) - 180.0;
	}	
	
	/**
	 * Returns the latitude equivalent of a tileY.
	 * It is the inverse of tileY(lat).
	 * @param tileY the whole or fractional TileY number
	 * @param level the map zoom level (0 to n)
	 * @return
	 */
	public static double tileYToLat(double tileY, int level) {

		// Computes atan(sinh(n)); tileY 0 gives n = π and about 85.05 degrees, the northern edge.
		double n = Math.PI - ((2.0 * Math.PI * tileY) / (1 << level));
		return MathUtils.atan(0.5 * (MathUtils.exp(n) - MathUtils.exp(-n))) * (180.0 / Math.PI);
	}
	
	/**
	 * Gets the map tile width pixel offset from the longitude fraction.
	 *
	 *@return pixel offset from the left of tile number tileX
	 */
	public static int fractionToPixelX(double longitudeFraction) {
		// Keeps the fractional part on a 256-pixel tile: 1.5 gives 128. The int cast truncates
		// toward zero, so negative input gives a negative offset.
		return (int)((longitudeFraction - (int)longitudeFraction) * 256);
	}
	
	/**
	 * Gets the map tile height pixel offset from the latitude fraction.
	 * @return pixel offset from the north of tile number tileY
	 */
	public static int fractionToPixelY(double latitudeFraction) {
		return (int)((latitudeFraction - (int)latitudeFraction) * 256);
	}
	
	/**
	 * Gets the map tile width pixel offset for a longitude.
	 * @param longitude
	 * @param level the map zoom level (0 to n)
	 * @return pixel offset from the left of the same tile as lon is in
	 */
	public static int pixelOffsetX(double longitude, int level) {
		// Rounds, unlike fractionToPixelX, so a position just left of the next tile gives 256.
		return (int) MathUtils.round((lonToTileX(longitude, level) - tileX(longitude, level))*256);
	}
	
	/**
	 * Gets the map tile height pixel offset for a latitude.
	 * @param latitude
	 * @param level the map zoom level (0 to n)
	 * @return pixel offset from the north of the same tile as lat is in
	 */
	public static int pixelOffsetY(double latitude, int level) {
		return (int) MathUtils.round((latToTileY(latitude, level) - tileY(latitude, level))*256);

	}

	/**
	 * Extracts the tileX value from a key.
	 * <p> This is the inverse of {@link TileMath#keyFromTiles(int, int, int)}.
	 */
	public static int keyToTileX(long key) {

		 int tableID = getLevel(key);
		 long temp = key;
		 // shift the quadkey digits down to the lowest bits
		 	temp >>=(20-tableID) * 2;
		 // mask off everything above the quadkey digits
		 	temp &= ((1L<<(tableID*2))-1L);
		 // temp now holds the 2*level digit bits with the last digit lowest; level 0 leaves 0.
		 long A  = temp;
		 
		 int tileX = 0;
		 for(int i = 0; i< tableID && i <= 20; i++ ){
			 // Shifting first reads the high (X) bit of the last digit, which becomes tile bit i.
			 // Example: digits b, d (binary 1011) give tileX 3.
			 A = A >> 1;
			 long tempA = A;
			 
			 tempA &= 1L;
			 
			 tempA <<= i;
			 tileX += tempA;
			 A = A >> 1;
			 
			 
		 }
		 
		return  tileX;
	}
	/**
	 * Extracts the tileY value from a key.
	 * <p> This is the inverse of {@link TileMath#keyFromTiles(int, int, int)}.
	 */
	public static int keyToTileY(long key) {
		 int tableID = getLevel(key);
		 long temp = key;
		 // shift the quadkey digits down to the lowest bits
		 	temp >>=(20-tableID) * 2;
		 // mask off everything above the quadkey digits
		 	temp &= ((1L<<(tableID*2))-1L);
		 long A  = temp;
		 
		 int tileY = 0;
		 for(int i = 0; i<tableID&& i <= 20; i++ ){

			 // The low (Y) bit of each digit, last digit first, becomes tile bit i; binary 1011
			 // gives tileY 1.
			 long tempA = A;
			 tempA &= 1L;
			 tempA <<=i;
			 tileY += tempA;
			 A = A >> 2;

		 }
		 
		 return tileY;
		 
	}
	
}
