/*
 * Performs one HTTP exchange and parses a custom binary reply. The reply starts with an 8-byte
 * preamble: a server version, a user ID, and a three-byte lversion that is saved to the resource
 * store. An expiration section follows, then a 3-byte payload length, then either one payload
 * block or a header block plus the remainder. Callers set baseUrl through setBaseUrl, which also
 * clears cancellation, and set requestMethod, requestBody and headers before calling download.
 * cancel may be called from another thread, and every cancellation check turns into a null result;
 * the finally block always closes the streams and connection and requests garbage collection.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

public final class HttpDownloader 
{
    // The content type to use for post requests.
    public String contentType = "application/mil";

	// The URL to connect to
	public String baseUrl = null;

    public String requestSuffix = null;

	// TRUE if the operation has been cancelled.
	public boolean cancelled = false;
	
	// Post data
	public byte requestBody[] = emptyBytes;
	/**
	 * Shared zero-length body; with it a POST sends Content-Length 0 and download skips the write.
	 */
	public static byte[] emptyBytes = new byte[0];

	/**
	 * Any non-null value other than "GET" selects POST; null or "GET" selects GET.
	 */
	public String requestMethod = null;

	/**
	 * Filled from the first reply byte; the signed byte widens to int, so byte values 128 to 255
	 * arrive negative.
	 */
	public int serverVersion;
	
	// Additional request headers, stored as key/value pairs
	public String[] requestHeaders = new String[16];

	// The number of headers stored
	public int headerCount = 0;

	// The open connection
	public HttpConnection connection = null;
	
	/**
	 * Returns one array holding the payload when twoParts is false, or two arrays (header block,
	 * then remainder) when true. It returns null if cancelled at any check, and throws on a
	 * non-200 status or a short body.
	 */
	public final byte[][] download(final boolean twoParts) throws Exception 
	{
		OutputStream out = null;
		DataInputStream in = null;
		
		try {			
			if (this.cancelled) {
				return null;
			}  
			String urlAdd = MIDPMoblet.getInstance().getUrlAddition();
			// The URL is rebuilt on every call from baseUrl plus the app-wide addition, so the
			// same baseUrl can be reused across calls.
			String fullUrl = this.baseUrl + urlAdd;
			
			this.connection = (HttpConnection) Connector.open(fullUrl);
			
            if (this.requestMethod != null && !this.requestMethod.equals("GET")) {                    
            	this.connection.setRequestMethod(HttpConnection.POST);
                this.connection.setRequestProperty("Content-Language", "en-US");
                this.connection.setRequestProperty("Content-Type", this.contentType);
                // Content-Length is the whole requestBody length, matching the single write below.
                this.connection.setRequestProperty("Content-Length", String.valueOf(this.requestBody.length));
            } else {
            	this.connection.setRequestMethod(HttpConnection.GET);
            }						
			
			try {			
				if (this.headerCount > 0) {
					for (int x = 0; x < this.headerCount; x++) {
						// Headers are stored flat, with the key at index 2x and the value at 2x+1,
						// so header x=3 reads slots 6 and 7.
						this.connection.setRequestProperty(this.requestHeaders[x << 1], this.requestHeaders[(x << 1) + 1]);
					}
				}
                                        
	            // This line sends the meta information.  
	            // It also throws an IOException if we
	            // were unable to connect.
				out = this.connection.openOutputStream();
				
				if (this.cancelled) {
					return null;
				}
				
				if (this.requestBody.length > 0) {
					out.write(this.requestBody);
					out.flush();
				}
				
				if (this.cancelled) {
					return null;
				}	
											    
			    in = this.connection.openDataInputStream();						
									
			} catch (Exception e) {				
				// Failures while connecting or writing become a null result if cancel() was called
				// meanwhile; otherwise they propagate to the caller.
				if (this.cancelled) {
					return null;
				} else
					throw e;		
			}
			
			if (this.cancelled) {
				return null;
			}
			
			
		    int respCode = this.connection.getResponseCode();		
													
			if (respCode == HttpConnection.HTTP_OK) {
				byte[][] responseBytes = null;                        
                
                // The 11-byte buffer is reused: first for the 8-byte preamble, then for either the
                // 3 length bytes or the 11-byte expiration block.
                byte byteBuffer[] = new byte[11];                   
                
                int pos = 0;
                int readCount = 0;
                int readCount2 = 0;
                // read 8 bytes for the server version, user ID (3), lversion (3) and expiration flag
                readCount = in.read(byteBuffer, 0, 8);
                                        
                this.serverVersion = byteBuffer[pos++];
                // The three bytes form an unsigned big-endian number, masked to drop sign
                // extension: bytes 0x01 0x02 0x03 give 65536 + 512 + 3 = 66051, passed on as the
                // string "66051".
                MIDPMoblet.getInstance().setUserId(String.valueOf(((byteBuffer[pos++] << 16) & 0x00FF0000) | ((byteBuffer[pos++] << 8) & 0x0000FF00) | (byteBuffer[pos++] & 0x000000FF)));
                byte[] lversion = new byte[3];
                lversion[0] = byteBuffer[pos++];
                lversion[1] = byteBuffer[pos++];
                lversion[2] = byteBuffer[pos++];
                try {
					MIDPMoblet.getInstance().getResourceStore().save("lversion", lversion, true);
				} catch (RecordStoreException e) {
					// A store failure also becomes a null result when the download was cancelled.
					if (this.cancelled) {
						return null;
					}
					else
						throw e;
				}
                int expiration_flag = byteBuffer[pos++];
                // Flag 0 means no expiration: only the 3 length bytes follow, and any stored
                // moblet_expiration key is removed. Flag 1 means 11 bytes follow: an 8-byte time,
                // then the 3 length bytes. Flag 3 shows the expired alert without reading more.
                switch (expiration_flag){
	                case (0):
	                 	//does not expire
	                 	readCount = in.read(byteBuffer, 0, 3);
	                 	pos = 0;
	                 	MIDPMoblet.getInstance().getResourceStore().deleteKey("moblet_expiration");
	                 	break;
	                case (1):
	                 	//expires - the first 8 of the 11 downloaded bytes hold the expiration time in ms since 1/1/1970
	                 	readCount2 = in.read(byteBuffer, 0, 11);
	                 	pos = 0;
	                 	long temp1 = 0;
	                 	long temp2 = 0;
	                 	// The eight bytes are folded big-endian into a long, each masked with 0xFF
	                 	// so a negative byte sets no high bits; bytes 00 00 01 00 00 00 00 00 give
	                 	// 1 << 40.
	                 	long exp_time_raw = temp1 |= (byteBuffer[pos++] & 0xFF);
	                 	exp_time_raw = exp_time_raw << 8;
	                	long temp3 = exp_time_raw   | (byteBuffer[pos++] & 0xFF);
	                 	temp3 = temp3 << 8;
	                 	long temp4 = temp3   | (byteBuffer[pos++] & 0xFF);
	                 	temp4 = temp4 << 8;
	                 	long temp5 = temp4   | (byteBuffer[pos++] & 0xFF);
	                 	temp5 = temp5 << 8;
	                 	long temp6 = temp5  | (byteBuffer[pos++] & 0xFF);
	                 	temp6 = temp6 << 8;
	                 	long temp7 = temp6   | (byteBuffer[pos++] & 0xFF);
	                 	temp7 = temp7 << 8;
	                 	long temp8 = temp7   | (byteBuffer[pos++] & 0xFF);
	                 	temp8 = temp8 << 8;
	                 	long exp_time_in_mills = temp8 | (byteBuffer[pos++] & 0xFF);
                		MIDPMoblet.getInstance().setExpiration(exp_time_in_mills);
               			// A time already in the past shows the expired alert, and warnIfExpiring
               			// is still called in every flag-1 case.
               			if (exp_time_in_mills < System.currentTimeMillis())
               				MIDPMoblet.getInstance().showExpired(new Alert());
               			MIDPMoblet.getInstance().warnIfExpiring(new Alert()); 
               			break;
                 case (3):
                 	//expired
                 	MIDPMoblet.getInstance().showExpired(new Alert());
                 	break;
                 default:
                }
                                                
                // the next three bytes in the buffer give the length of the data that follows
                int dataLength = ((byteBuffer[pos++] << 16) & 0x00FF0000) | ((byteBuffer[pos++] << 8) & 0x0000FF00) | (byteBuffer[pos] & 0x000000FF);
                // The length was read from offset 0 for flag 0, and from offset 8 for flag 1,
                // where pos stood after the time bytes; pos is cleared only after that.
                pos = 0;
                
				// In single-part mode the whole dataLength bytes become one array; in two-part
				// mode that length covers the prefix, the header block and the remainder together.
				if (!twoParts)
				{
					byteBuffer = new byte[dataLength];		                	
					readCount = in.read(byteBuffer, 0, dataLength);
					int totalRead = readCount;
					// keep reading until the buffer is full
					if (readCount != dataLength)
					{                                								
						// One read may return fewer bytes than asked, so reads repeat until the
						// buffer fills or a read yields no data; the total check below then
						// rejects a short body.
						while (readCount > 0)
						{
							if (this.cancelled) {
								return null;
							}
							readCount = in.read(byteBuffer, totalRead, (dataLength - totalRead));
							totalRead += readCount;
						}
					}
					if (totalRead != dataLength)
						throw new IOException("Unexpected end of stream");
					responseBytes = new byte[][] { byteBuffer };		
				}
				else
				{					
					if (this.cancelled) return null;
	                byte[][] parts = new byte[2][];
	                //the header block length is sent as a 7-bit variable-length prefix
	                int totalLength = dataLength;
	                // dataLength first held the total length and is reused here for the header
	                // block length.
	                dataLength = 0;
	                pos = 0; //the blocklength prefix length        	
	                int i; 
	                // The prefix is big-endian base-128: each byte adds 7 bits, a set high bit
	                // means another byte follows, and pos counts the prefix bytes. Example: 0x81
	                // 0x05 gives (1 << 7) | 5 = 133 with pos 2.
	                do {
	                    pos+=1;
	                    i = in.read();
	                    if (i == -1)
	                        throw new RuntimeException("Unexpected end of stream");
	                    dataLength <<= 7;
	                    dataLength |= i & 0x007F;
	                    if (dataLength > totalLength)
	                        throw new IOException("Invalid block length");
	                } while ((i & 0x0080) != 0);   
	                // The header block must also fit in what remains after its own prefix.
	                if (dataLength > totalLength - pos)
	                    throw new IOException("Invalid block length");
	                byteBuffer = new byte[dataLength];                    	
	                readCount = in.read(byteBuffer, 0, dataLength);                   
	                int totalRead = readCount;
	                // keep reading until the buffer is full
	                if (readCount != dataLength)
	                {                                								
	                    while (readCount > 0)
	                    {
	                        if (this.cancelled) {
	                            return null;
	                        }

	                        readCount = in.read(byteBuffer, totalRead, (dataLength - totalRead));
	                        totalRead += readCount;
	                    }
	                }
	                if (totalRead != dataLength)
	                    throw new IOException("Unexpected end of stream");
	                
	                //Create the header array of bytes
	                parts[0] = byteBuffer; //header
	                // The remainder is what is left after the prefix and the header block: a total
	                // of 300 with the example above leaves 300 - 133 - 2 = 165 bytes.
	                int secondPartLength =  (totalLength - dataLength - pos);
	                //the remaining data is the second part
	                byteBuffer = new byte[ secondPartLength ]; 	                
	                readCount = in.read(byteBuffer, 0, byteBuffer.length);                   
	                totalRead = readCount;
	                // keep reading until the buffer is full
	                if (readCount != secondPartLength)
	                {                                								
	                    while (readCount > 0)
	                    {
	                        if (this.cancelled) {
	                            return null;
	                        }

	                        readCount = in.read(byteBuffer, totalRead, (secondPartLength - totalRead));
	                        totalRead += readCount;
	                    }
	                }
	                if (totalRead != secondPartLength)
	                    throw new IOException("Unexpected end of stream");
	                
	                parts[1] = byteBuffer;
	                if (this.cancelled) return null;
	                
	                return parts;
				}
				if (this.cancelled) {
					return null;       
				}
	            
	            return responseBytes;
					
			} else {
				// Any status other than 200 fails, including redirects.
				throw new IOException("Download failed");
			}
		} finally {		
			// Streams are closed before the connection, and this runs on every path, including
			// cancelled returns and exceptions.
			if (in != null)
				in.close();			
			if (out != null)
				out.close();
			if (this.connection != null)
				this.connection.close();
			System.gc();
		}
	}
		
	/**
	 * A blocked read is not interrupted, so download returns null only at its next check. The flag
	 * stays set until setBaseUrl clears it.
	 */
	public final void cancel() 
	{
		// only flags the download; it is checked between reads
		this.cancelled = true;
	}
	
	public final void setBaseUrl(String url) 
	{
		this.baseUrl = url;
		
		// Reset cancellation
		this.cancelled = false;
	}
	


	/**
	 * Grows the flat key/value array by 16 slots when the next pair would not fit. With 16 slots,
	 * count 7 still lands in slots 14 and 15, while count 8 first grows the array to 32.
	 */
	public final void addHeader(String key, String value) 
	{
	    if ((this.headerCount << 1) + 1 >= this.requestHeaders.length) {
			String[] newVals = new String[16 + this.requestHeaders.length];
			System.arraycopy(this.requestHeaders, 0, newVals, 0, this.requestHeaders.length);
			this.requestHeaders = newVals;
		}
		
		this.requestHeaders[this.headerCount << 1] = key;
		this.requestHeaders[(this.headerCount << 1) + 1] = value;
		this.headerCount++;
	}

	
}
