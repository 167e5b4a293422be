/*
 * Small string helpers: joining with a separator, exact-match lookup in an array, formatting
 * seconds as a duration, keeping punctuation on the line of its word, and reading a whole file
 * through a memory map.
 */
package fr.velsara.climats.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class StringUtils {

	public static String join(String[] aArr, String sSep) {
	    StringBuilder sbStr = new StringBuilder();
	    for (int i = 0, il = aArr.length; i < il; i++) {
	        // The separator goes only between items, so ["a","b"] with "," gives "a,b", and an
	        // empty array gives "".
	        if (i > 0)
	            sbStr.append(sSep);
	        sbStr.append(aArr[i]);
	    }
	    return sbStr.toString();
	}
	
	public static boolean inArray(String[] array, String value) 
	{
		  for(int i=0; i<array.length; i++)
		    if(array[i].equals(value))
		      return true;
		 
		  return false;
	}
	
	public static String formatTime(int timeTotal) {
		String result = "";

		// Each unit is taken from what the larger unit leaves. For 3725 this yields "1'", then
		// "2'", then "05", giving "1'2'05".
		if (timeTotal >= 3600) {
			int hours = timeTotal/3600;
			timeTotal = timeTotal % 3600;
			
			result += hours+"'";
		}
		
		if (timeTotal >= 60) {
			int minutes = timeTotal/60;
			timeTotal = timeTotal % 60;
			result += minutes+"'";
		}
		
		if (timeTotal > 0) {
			// With neither hours nor minutes, a "0'" prefix is added, so 45 gives "0'45". Zero
			// gives "", and 120 gives "2'" with no seconds.
			if (result == "") {
				result = "0'";
			}

			result += (timeTotal < 10) 
				? "0"+timeTotal
				: timeTotal;
		}
		
		return result;
	}


	public static String ensureNiceLineBreaks(String str) {
		// A non-breaking space before ?, !, ; and : stops the punctuation mark from wrapping onto
		// a line of its own.
		str = str.replace(" ?", "\u00A0?");
		str = str.replace(" !", "\u00A0!");
		str = str.replace(" ;", "\u00A0;");
		str = str.replace(" :", "\u00A0:");

		return str;
	}


	public static String readFile(String path) {
	  	String content = "";
		FileInputStream f = null;
		FileChannel ch = null;
	
		try
		{
			/* Convert a file to Java byte array */
	        int size;
	        byte bytes[];
	        f = new FileInputStream(path);           
	        ch = f.getChannel();
	        // The whole file is mapped read-only, and its bytes are then copied into a String
	        // using the platform default charset.
	        MappedByteBuffer byteBuffer = ch.map( 
	              FileChannel.MapMode.READ_ONLY, 0L, ch.size() );
	        size = byteBuffer.capacity();
	        if(size>0){
	        	byteBuffer.clear();
	        	bytes = new byte[size];
	        	byteBuffer.get(bytes, 0, bytes.length);
	  	        content = new String(bytes);
	  	    }
	        ch.close();
		}
	 
		catch (FileNotFoundException e) {
		  // A missing file, an empty file or an I/O error all return "". Errors are printed to
		  // stderr, not thrown.
		  System.err.println("File not found: "+e);
		}
	 
		catch (IOException e) {
		  System.err.println("I/O problems: "+e);
		}
	 
		finally {
			if (ch != null) {
		        try {
		        	ch.close();
		        }
		        catch (IOException e) {}
			}
		    if (f != null) {
		        try {
		        	f.close();
		        }
		        catch (IOException e) {}
		    }
		}
	    
	    return content;
	}

}
