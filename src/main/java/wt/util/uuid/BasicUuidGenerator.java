package wt.util.uuid;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

public class BasicUuidGenerator {

	private final SecureRandom random;

	public BasicUuidGenerator() throws UuidGeneratorCreationException {
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (NoSuchAlgorithmException e) {
			throw new UuidGeneratorCreationException(e);
		}
	}

	public UUID newId() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x40);
		bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);
		long most = 0;
		long least = 0;
		for (int i = 0; i < 8; i++)
			most = (most << 8) | (bytes[i] & 0xff);
		for (int i = 8; i < 16; i++)
			least = (least << 8) | (bytes[i] & 0xff);
		return new UUID(most, least);
	}
}
