package com.emc.d2.api.offline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectInputFilter;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

/**
 * Turns a serializable object into a gzipped, Base64 (URL safe) string and back.
 */
public final class SerializerUtil
{
	private SerializerUtil()
	{
	}

	/**
	 * Serializes the object, compresses it at best compression and encodes it as text.
	 */
	public static String gzipObject(Object object)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPBestCompressionOutputStream gzip = new GZIPBestCompressionOutputStream(bytes))
		{
			gzip.setLevel(Deflater.BEST_COMPRESSION);
			ObjectOutputStream out = new ObjectOutputStream(gzip);
			out.writeObject(object);
			out.flush();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return Base64.getUrlEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Reverse of gzipObject. Null or empty text gives null. Only java.* classes (maps, lists,
	 * strings...) are read back.
	 */
	public static Object unzipObject(String data)
	{
		if (data == null || data.length() == 0)
			return null;
		byte[] bytes = Base64.getUrlDecoder().decode(data);
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes))))
		{
			in.setObjectInputFilter(SerializerUtil::checkClass);
			return in.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	private static ObjectInputFilter.Status checkClass(ObjectInputFilter.FilterInfo info)
	{
		Class<?> type = info.serialClass();
		while (type != null && type.isArray())
			type = type.getComponentType();
		return type == null || type.isPrimitive() || type.getName().startsWith("java.")
			? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED;
	}
}
