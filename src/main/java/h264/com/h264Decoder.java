package h264.com;

public class h264Decoder
{
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("H264Android");
	}

	public native int InitDecoder();
	public native int UninitDecoder(int decId);
	/**
	 * 解码H264数据
	 * @param in_buf 输入buf
	 * @param in_lenght H264视频长度
	 * @param decId 解码ID
	 * @param yuv_buf 视频缓存
	 * @param out_lenght 输出YUV长度
	 * @param out_width 宽度
	 * @param out_height 高度
	 * @param out_bytesPerPerPixel 解码参数
	 */
	public native int DecoderNal(byte[] in_buf, int in_lenght, int decId, byte[] yuv_buf,
            int[] out_lenght, int out_width, int out_height, int out_bytesPerPerPixel);


}
