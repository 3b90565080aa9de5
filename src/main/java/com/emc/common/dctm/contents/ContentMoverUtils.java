package com.emc.common.dctm.contents;

import com.documentum.fc.client.content.internal.AcsServerType;
import com.documentum.fc.client.content.internal.IContentMover;
import com.documentum.fc.client.content.internal.IContentStoreResult;
import com.documentum.fc.client.content.internal.IParkedContentInfo;
import com.documentum.fc.client.content.internal.IStorageApi;
import com.documentum.fc.client.content.internal.StorageApiFactory;
import com.emc.common.java.utils.SafeObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static methods for parsing content move results from a stream
 */
public class ContentMoverUtils 
{
	
	private static final Logger LOG = LoggerFactory.getLogger(ContentMoverUtils.class.getName());
	   
	/**
	 * Size of the buffer for reading from the stream
	 */
	private static final int BUFFER_LENGTH = 128;

	/**
	 * Delimiter that is used in responses from the helper
	 */
	public static final char DELIMITER = '|';

	/**
	 * Response from the helper on successful save
	 */
	public static final String CONTENT_SAVED = "SAVED";

	/**
	 * Response from the helper on successful parking
	 */
	public static final String CONTENT_PARKED = "PARKED";
	
	/*
	 * set of class names which are allowed to be deserialized
	 */
	private static final Set<String> validContentStoreResultClassNames = initValidContentStoreResultClassNames();
	
	/**
	 * Only these class names may be deserialized from a save result. Any class a result contains
	 * must be listed here, or reading it fails.
	 */
	private static Set<String> initValidContentStoreResultClassNames() {
		final Set<String> result = new HashSet<String>();
		
		result.add("com.documentum.fc.client.content.impl.ContentStoreResult");
		result.add("com.documentum.fc.client.impl.typeddata.TypedData");
		result.add("com.documentum.fc.client.impl.typeddata.AbstractTypedData");
		result.add("com.documentum.fc.client.impl.typeddata.DynamicallyTypedData");
		result.add("com.documentum.fc.client.impl.typeddata.LiteType");
		result.add("com.documentum.fc.client.impl.typeddata.Attribute");
		result.add("[Lcom.documentum.fc.client.impl.typeddata.Attribute;");
		result.add("java.lang.Boolean");
		result.add("java.lang.Integer");
		result.add("java.lang.Number");
		result.add("java.lang.String");
		result.add("java.util.ArrayList");
		result.add("com.documentum.fc.client.impl.typeddata.ValueHolder");
		
		return result;
	}
	
	/**
	 * Parses result of successful save from the helper and
	 * creates MoveResult instance that holds the result    
	 * @param inp InputStream from which the serialized save result will be retrieved 
	 * @return instance of MoveResult 
	 * @throws IOException Is thrown when external usage of the given stream throws exception
	 * @throws ClassNotFoundException
	 */ 
	public static IContentMover.Result buildSavedResult(InputStream inp,int index) throws IOException, ClassNotFoundException
	{
		IContentStoreResult result = null;
		SafeObjectInputStream objInp = null;
		// Any failure while reading is logged and rethrown as an IOException.
		try {
			objInp = new SafeObjectInputStream(inp,validContentStoreResultClassNames);
		    result = (IContentStoreResult)objInp.readObject();
		}
		catch (Exception e) {
			LOG.warn("buildSavedResult caught exception: ",e);
			throw new IOException("buildSavedResult could not read the save result", e);
		} finally {
			if (objInp != null) {
				try {
					objInp.close();
				} catch (IOException e) {
					LOG.warn("buildSavedResult: could not close object stream");			
				}
			}
		}
		
		return new MoveSavedResult(result,index);
	}

	/**
	 * Parses result of successful parking and 
	 * creates MoveResult instance that holds the result    
	 * @param inp InputStream from which the parking result will be retrieved
	 * @return instance of MoveResult 
	 * @throws IOException is thrown when external usage of the given stream throws exception
	 */ 
	public static MoveParkedResult buildParkedResult(InputStream inp, int index) throws IOException
	{
		// The stream carries five '|'-terminated tags in this fixed order: storage type, config
		// name, hash, content location, resource fork location.
		LOG.debug("MoveParkedResult...");
		String storageType = getTag(inp);
		if(!storageType.equals("ACS") && !storageType.equals("BOCS"))
		{
			throw new RuntimeException("Invalid storage type: " + storageType);
		}
		// Only "ACS" and "BOCS" are accepted. The check above throws on anything else.
		AcsServerType serverType = (storageType.equals("ACS") ? AcsServerType.ACS : AcsServerType.BOCS);
		String configName = getTag(inp);
		String hash = getTag(inp);
		String contentLocation = getTag(inp);
		String resourceForkLocation = getTag(inp);
		LOG.debug("configName : {}", configName);
		LOG.debug("hash : {}", hash);
		LOG.debug("contentLocation : {}", contentLocation);
		LOG.debug("resourceForkLocation :{}", resourceForkLocation);

		IStorageApi storageApi = StorageApiFactory.getInstance();
		IParkedContentInfo parkedInfo = 
			storageApi.newParkedContentInfo(serverType, configName, contentLocation, resourceForkLocation);
			
		return new MoveParkedResult(parkedInfo,hash,index);
	}

	/**
	 * Reads next tag from the stream. Tag is a set of characters terminated by '|'
	 * @param in stream from which the tag will be read
	 * @return next tag
	 * @throws IOException Is thrown when external usage of the given stream throws exception
	 */ 
	private static String getTag(InputStream in) throws IOException
	{
		// The buffer starts at BUFFER_LENGTH (128) bytes and grows as needed. The '|' is consumed but not returned.
		// At end of stream the bytes read so far come back, which may be an empty string.
		byte[] buff = new byte[BUFFER_LENGTH];
		int ind = 0;
		int symb = in.read();

		while(symb != -1)
		{
			if(symb == DELIMITER)
			{
				// Bytes are decoded with the platform default charset.
				return new String(buff, 0, ind);
			}
			else
			{
				if(ind == buff.length)
				{
					buff = Arrays.copyOf(buff, buff.length * 2);
				}
				buff[ind++] = (byte)symb;
			}

			symb = in.read();
		}

		return new String(buff, 0, ind);
	}

	/**
	 * Reads operation status from the stream
	 * @param in stream from which the status will be read
	 * @return stream status
	 * @throws IOException Is thrown when external usage of the given stream throws exception
	 */ 
	public static String getTransferStatus(InputStream in) throws IOException
	{
		String status = getTag(in);

		if(status == null)
		{
			throw new RuntimeException("Status is null, something went wrong.");
		}

		// Only SAVED and PARKED are valid. Anything else, including an empty tag at end of stream,
		// throws.
		if(status.equals(CONTENT_SAVED) || status.equals(CONTENT_PARKED))
		{
			return status;
		}
		else
		{
			throw new RuntimeException("Invalid status: " + status);
		}
	}	

}
