/*
 * Release number, project name, release date, time and state, held as public static strings.
 */
package nl.zenvaro.servlets;

public class Version
{
	public static String release = "1.4";
	public static String releaseProject = "KpServletsAndFilters";
	public static String releaseDate = "20081031";
	public static String releaseTime = "1702";
	public static String releaseState = "";
}
