package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords given to the agent's tests, and decrypts them again: AES with the
 * agent's key, a random IV before the cipher text, all in Base64.
 */
public class EgCrypt
{
	private static final SecretKeySpec KEY = new SecretKeySpec("monitor-agent-k1".getBytes(StandardCharsets.UTF_8), "AES");
	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	public static String encrypt(String text)
	{
		try
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, iv.length + data.length);
			System.arraycopy(data, 0, all, iv.length, data.length);
			return Base64.getEncoder().encodeToString(all);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot encrypt: " + e, e);
		}
	}

	/**
	 * The text encrypt gave this value for; throws when it is no such value.
	 */
	public static String decrypt(String value)
	{
		try
		{
			byte[] all = Base64.getDecoder().decode(value);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Not a value EgCrypt encrypted: " + value, e);
		}
	}

	/**
	 * Prints the encrypted form of the argument, to give to a test as its -password.
	 */
	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			System.err.println("Usage: java unnamed.EgCrypt <password>");
			System.exit(1);
		}
		System.out.println(encrypt(args[0]));
	}
}
