/*
 * Holds a version string and a table of 16 width-height pairs as public, mutable static fields.
 */
package szy.dataserver;

public final class StreamConfig {
	public static String version = "10";
	public static int[][] resolutions = { { 160, 120 }, { 176, 144 },
			{ 320, 240 }, { 352, 288 }, { 640, 480 }, { 720, 288 }, { 720, 576 },
			{ 704, 576 }, { 704, 288 }, { 352, 576 }, { 800, 600 },
			{ 1024, 768 }, { 1280, 720 }, { 1600, 1200 }, { 1920, 1080 },
			{ 432, 240 } };
}
