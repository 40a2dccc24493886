/* Stand-in for the ffmpeg native library: built to link libavcodec only, which libH264Android then uses. */
