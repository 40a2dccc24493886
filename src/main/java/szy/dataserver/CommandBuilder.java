/*
 * Builds the fixed-layout command packets sent to the stream server. Each command is assembled in
 * a shared 1024-byte buffer that reset() replaces before every build. The builders are
 * synchronized on the singleton because they share that buffer and its length, and each returns a
 * copy trimmed to the command size.
 */
package szy.dataserver;

public class CommandBuilder {
	private static volatile CommandBuilder instance = null;
	private byte[] buffer;
	private int length = 0;

	private void reset() {
		this.buffer = new byte[1024];
		this.length = 0;
	}

	/**
	 * Bytes past the 1024-byte capacity are silently dropped.
	 */
	private boolean writeByte(byte value) {
		if (this.length < 1024) {
			this.buffer[(this.length++)] = value;
		}
		return false;
	}

	private static String reverse(String text) {
		String result = "";
		for (int i = text.length() - 1; i >= 0; i--) {
			result = result + text.charAt(i);
		}
		return result;
	}

	/**
	 * Writes nothing and returns false if the data would run past 1024 bytes.
	 */
	private boolean appendBytes(byte[] data, int length) {
		boolean ret = false;
		if (1024 >= this.length + length) {
			System.arraycopy(data, 0, this.buffer, this.length, length);
			this.length += length;
			ret = true;
		}
		return ret;
	}

	/**
	 * Double-checked lazy singleton; instance is volatile so other threads see a fully built
	 * object.
	 */
	public static CommandBuilder getInstance() {
		if (instance == null) {
			synchronized (CommandBuilder.class) {
				if (instance == null) {
					instance = new CommandBuilder();
				}
			}
		}
		return instance;
	}

	public final synchronized byte[] buildLoginCommand(String sxtID, String sxtRZM) {
		reset();
		byte[] sdkVersion = "1".getBytes();
		byte[] id = sxtID.getBytes();
		byte[] rzm = sxtRZM.getBytes();

		// Fields are fixed-width and zero-padded, and an ID or code longer than 30 bytes makes
		// arraycopy throw. The login command is 4 + 1 + 20 + 30 + 30 = 85 bytes.
		byte[] versionBuffer = new byte[20];
		byte[] idBuffer = new byte[30];
		byte[] rzmBuffer = new byte[30];

		System.arraycopy(sdkVersion, 0, versionBuffer, 0, sdkVersion.length);
		System.arraycopy(id, 0, idBuffer, 0, id.length);
		System.arraycopy(rzm, 0, rzmBuffer, 0, rzm.length);

		byte[] head = reverse("TCMD").getBytes();
		int loginCommandLength = head.length + versionBuffer.length
				+ idBuffer.length + rzmBuffer.length + 1;
		appendBytes(head, head.length);
		writeByte((byte) 1);
		appendBytes(versionBuffer, versionBuffer.length);
		appendBytes(idBuffer, idBuffer.length);
		appendBytes(rzmBuffer, rzmBuffer.length);

		byte[] loginCommand = new byte[loginCommandLength];
		System.arraycopy(this.buffer, 0, loginCommand, 0, loginCommandLength);
		return loginCommand;
	}

	public final synchronized byte[] buildPtzCommand(int actionType, int commandId, int param) {
		reset();
		byte[] head = reverse("TCMD").getBytes();
		// header, command type byte, then three parameter bytes
		int commandLength = head.length + 1 + 3;
		appendBytes(head, head.length);
		// Each int keeps only its low 8 bits, so param 300 becomes 44; the whole command is 4 + 1
		// + 3 = 8 bytes.
		writeByte((byte) 5);
		writeByte((byte) actionType);
		writeByte((byte) commandId);
		writeByte((byte) param);

		byte[] command = new byte[commandLength];
		System.arraycopy(this.buffer, 0, command, 0, commandLength);
		return command;
	}
}
