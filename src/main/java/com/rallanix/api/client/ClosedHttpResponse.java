/*
 * Reads an HTTP reply in full when constructed and splits its body on pipes into status, message
 * and content, so the result stays available after the stream is closed.
 */
package com.rallanix.api.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * HTTP HttpUrlConnection 改造
 *
 */
public class ClosedHttpResponse {
	
	private HttpURLConnection original;
	
	private String content;
	
	private int status = 0;
	private String message = null;
	
	/**
	 * Status and message come first from the HTTP status line, and a body whose first field is not
	 * 1 overrides them with its own code and text. Lines are joined without newlines, and fields
	 * from index 2 on are rejoined with |, so 1|ok|a|b gives content a|b. Any failure, such as
	 * fewer than three fields or a non-numeric code, is printed and leaves content null.
	 */
	public ClosedHttpResponse(HttpURLConnection original)
			throws IOException {
		this.original = original;

		this.status = this.original.getResponseCode();
		this.message = this.original.getResponseMessage();

		BufferedReader reader = null;
		try{
			reader = new BufferedReader(new InputStreamReader(this.original.getInputStream(), "UTF-8"));  
			StringBuffer buffer = new StringBuffer();  
			String data = new String();
			while ((data = reader.readLine()) != null) {
				buffer.append(data);
			}
			String result = buffer.toString();
			
			// 1|No command|content
			String[] values = result.split("\\|");
			if(!"1".equalsIgnoreCase(values[0])){
				this.status = Integer.parseInt(values[0]);
				this.message = values[1];
			}
			this.content = values[2];
			if(values.length > 3){
				for(int i = 3; i < values.length; i++){
					this.content += "|" + values[i];
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(reader != null){
				try{
					reader.close();
				}
				catch(Exception ex){
				}
			}
		}
	}

	public int getStatusCode() throws IOException {
		return this.status;
	}

	public String getMessage() throws IOException {
		return this.message;
	}

	public String getContent() {
		return this.content;
	}

}// endclass
