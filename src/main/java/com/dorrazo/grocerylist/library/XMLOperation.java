package com.dorrazo.grocerylist.library;

import android.text.format.Time;
import android.util.Log;

import com.dorrazo.grocerylist.library.data.Ad;
import com.dorrazo.grocerylist.library.data.ListItem;
import com.dorrazo.grocerylist.library.data.Promotion;
import com.dorrazo.grocerylist.library.data.State;
import com.dorrazo.grocerylist.library.data.Store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLOperation
{
	public static final int SUCCESS = 1;
	public static final int FILEXIST = 0;

	/**
	 * Downloads the list by POST and reads it as rows of cells. The cell's position within its row
	 * decides the field it fills, not any tag name.
	 */
	public static ArrayList<ListItem> readXMLFile(String xmlFilePath) throws IOException, XmlPullParserException, SocketTimeoutException
	{
		Time now = new Time();
		now.setToNow();
		
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(xmlFilePath);
		HttpResponse httpResponse;

		httpResponse = httpClient.execute(httpPost);

		HttpEntity httpEntity = httpResponse.getEntity();

		String xmlString = EntityUtils.toString(httpEntity);

		// we create a XmlPullParserFactory
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// enable namespace support
		factory.setNamespaceAware(true);
		// we create our pull parser
		XmlPullParser xpp = factory.newPullParser();

		// we set the input source for the parser to the downloaded XML
		xpp.setInput(new StringReader(xmlString) );
		// we declare a few variables we'll use while parsing

		int iEventType = xpp.getEventType(); // the current event type
		// The row being built is held here and only added to the list when the next row starts or
		// the document ends. A null here means the current row was dropped.
		ListItem oItem = null; // the current list item

		int iRowNum = 0;

		// keep looping as long as the current event type is
		// not the end of the document
		while (iEventType != XmlPullParser.END_DOCUMENT)
		{
		  // we check if the current event is a TAG
		  if (iEventType == XmlPullParser.START_TAG) 
		  {
		     // we get the name of that tag
		     String sTag = xpp.getName();

		     // if its a row tag, we create a new instance of the class
		     if (sTag.equalsIgnoreCase("row"))
		     {
		        // Adds the previous row now that it is complete; a dropped row is null and is
		        // skipped.
		        if (oItem != null)
		           listItems.add(oItem);

		        oItem = new ListItem();
				// Cell positions restart at 0 for each row.
				iRowNum = 0;
		     }
		     
			 // if its a cell, get the text within the tags
		     else if (sTag.equalsIgnoreCase("cell"))
		     {
			    	try
			    	{
			    		String sCellValue = xpp.nextText();

			    		switch (iRowNum)
			    		{
			    			case 0: // rating
				    			// Every row gets rating "n" until some row has been added, so this
				    			// covers the first row and any rows after dropped ones.
				    			if (listItems.size() == 0)
				    				oItem.Rating = "n";
				    			else
				    				oItem.Rating = sCellValue.trim();

				    			break;
			    			
			    			case 1: // item
			    				oItem.Item = sCellValue;
				    			break;
			    				
			    			case 2: // sale price
			    				oItem.SalePrice = sCellValue;
								break;
				    			
			    			case 3: // additional savings
				    			oItem.AdditionalSavings = sCellValue.trim();
				    			break;
				    			
			    			// Relies on Rating from cell 0 of the same row, so the rating cell
			    			// must come before the price cell.
			    			case 4: // price
		    					if (oItem.Rating.trim().equals(""))
		    					{
		    						oItem.Rating = "b"; // empty rating becomes "b" with no price
			    					oItem.Price = 0;
		    					}
		    					else if (oItem.Rating.equals("f") || sCellValue.trim().equals(""))
			    					oItem.Price = 0;
			    				else
			    					oItem.Price = Double.parseDouble(sCellValue);	    				
				    			
				    			break;
				    			
						    default:
						    	break;
			    		}
			    	}
			    	 catch (NumberFormatException nfe)
			    	{
						// an unparsable price is tolerated for "b5" rows; any other row is dropped
						if (oItem.Rating.equals("b5"))
							oItem.Price =0;
						else
							oItem = null;								
			    	}
			    	
			    	// Counts every cell, including ones that failed, so later cells keep their
			    	// positions.
			    	iRowNum++;
			 }
		  }

		  // go to the next event
		  iEventType = xpp.next();		
		} // end while loop
		
		// Add the last item we just got
	    if (oItem != null)
	    	listItems.add(oItem);
	    
	    Time curTime = new Time();
	    curTime.setToNow();

	    // Elapsed milliseconds for the download and parse, logged for timing only.
	    long time = curTime.toMillis(true) - now.toMillis(true);
	    
	    Log.v("ListTime", new Long(time).toString());
		 
		return listItems;
	}
	
	/**
	 * Entries rated "s" take their names from names in order, so names needs at least as many
	 * entries as there are "s" entries. A shortfall throws IndexOutOfBoundsException, which is not
	 * caught here.
	 */
	public static ArrayList<ListItem> getStoreJSON(String url, ArrayList<String> names) throws IOException, XmlPullParserException, SocketTimeoutException{
		
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		int iStoreCount = 0;
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse httpResponse;

		httpResponse = httpClient.execute(httpPost);

		HttpEntity httpEntity = httpResponse.getEntity();

		String jsonString = EntityUtils.toString(httpEntity);
		
		try
		{
			JSONArray json = new JSONArray(jsonString);
			
			ListItem listItem;
			JSONObject jsonObject;
			
			for (int jsonIndex=0; jsonIndex<json.length(); jsonIndex++)
			{
				jsonObject = json.getJSONObject(jsonIndex);
				
				listItem = new ListItem();
				
				listItem.Rating = jsonObject.getString("2");
				listItem.SalePrice = jsonObject.getString("4");
				listItem.AdditionalSavings = jsonObject.getString("5");
				listItem.Price = jsonObject.getDouble("6");
				
				if (listItem.Rating.equals("s"))
				{
					listItem.Item = names.get(iStoreCount);
					
					if (listItem.Price > 0)
						listItems.add(listItem);
					
					// Advances even when the entry is dropped for a price of zero or less, so
					// later "s" entries stay matched to their names.
					iStoreCount++;
				}
				else
				{
					listItem.Item = jsonObject.getString("3");
			    	
					listItems.add(listItem);
				}
			}
		}
		catch(JSONException e){ 
		    // Entries parsed before the failure stay in the returned list.
		    e.printStackTrace();
		}
		
		return listItems;
	}

	/**
	 * Replaces any existing file with the whole list serialized as one object.
	 */
	public static void writeStoredFile(ArrayList<ListItem> listItems, String fileName) throws IOException
	{
		FileOutputStream fileout=new FileOutputStream(new File(fileName));
		ObjectOutputStream objectout=new ObjectOutputStream(fileout);

		try {
			objectout.writeObject(listItems);
		} finally {
			objectout.close();
		}
	}
	
	public static ArrayList<State> getStates(String xmlFilePath) throws IOException, XmlPullParserException, SocketTimeoutException{
		Time now = new Time();
		now.setToNow();
		
		ArrayList<State> states = new ArrayList<State>();

		URL url = new URL(xmlFilePath);
		InputStream stream = url.openStream();

		URLConnection uc = url.openConnection();
		// Applies to connecting only; reads have no timeout set here.
		uc.setConnectTimeout(15000);
		StringBuilder sb;
		String line;

		sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
		// readLine drops line breaks, so text spanning lines is joined with no separator.
		while((line = br.readLine()) != null){ sb.append(line); }
		stream.close();
		br.close();

		String xmlString = sb.toString();

		// we create a XmlPullParserFactory
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// enable namespace support
		factory.setNamespaceAware(true);
		// we create our pull parser
		XmlPullParser xpp = factory.newPullParser();

		// we set the input source for the parser to the downloaded XML
		xpp.setInput(new StringReader(xmlString) );
	
		// we declare a few variables we'll use while parsing

		int iEventType = xpp.getEventType(); // the current event type
		State oState = null; // the current state entry

		// keep looping as long as the current event type is
		// not the end of the document
		while (iEventType != XmlPullParser.END_DOCUMENT)
		{
		  // we check if the current event is a TAG
		  if (iEventType == XmlPullParser.START_TAG) 
		  {
		     // we get the name of that tag
		     String sTag = xpp.getName();

		     // if its a state tag, we create a new instance of the class
		     if (sTag.equalsIgnoreCase("state"))
		     {
		        // A state is finished when the next state tag begins. At that point it gets the
		        // searchable coupon list as its last store.
		        if (oState != null)
		        {
		        	Store oStore = new Store();
		        	oStore.Id = "coupons";
		        	oStore.Version = "coupons";
		        	oStore.Name = "Searchable Coupon List";
		        	oState.Stores.add(oStore);
		           
		        	states.add(oState);
		        }
		        
		        oState = new State();
	        	// Region stays empty when a state has no region tag.
	        	oState.Region = "";
		     }
		     else if (sTag.equalsIgnoreCase("id"))
		    	 oState.Id = xpp.nextText();
		     else if (sTag.equalsIgnoreCase("region"))
		    	 oState.Region = xpp.nextText();
		     else if (sTag.equalsIgnoreCase("name"))
		     {
		    	 oState.State = xpp.nextText();
		    	 // The store list is created here, so store tags must come after the name tag
		    	 // within their state.
		    	 oState.Stores = new ArrayList<Store>();
		     }
			 else if (sTag.equalsIgnoreCase("store"))
			 {
				 Store oStore = new Store();				 
			    	 oStore.Id = xpp.getAttributeValue("","value");
			    	 oStore.CellFireID = xpp.getAttributeValue("","cellfireid");
			    	 oStore.ListID = xpp.getAttributeValue("","id");
			    	 oStore.Version = xpp.getAttributeValue("","version");
			    	 oStore.Name = xpp.nextText();
					 oState.Stores.add(oStore);
			    }
		  }

		  // go to the next event
		  iEventType = xpp.next();		
		} // end while loop
		
		// Add the last item we just got, with the searchable coupon list as its last store too
	    if (oState != null && !oState.State.trim().equals(""))
	    {
	    	Store oStore = new Store();
	    	oStore.Id = "coupons";
	    	oStore.Version = "coupons";
	    	oStore.Name = "Searchable Coupon List";
	    	oState.Stores.add(oStore);
	    	
        	states.add(oState);
	    }
	    
	    Time curTime = new Time();
	    curTime.setToNow();

	    long time = curTime.toMillis(true) - now.toMillis(true);
	    
	    Log.v("StateTime", new Long(time).toString());
		 
		return states;
	}
	
	public static ArrayList<State> getStatesJSON(String url) throws IOException, XmlPullParserException, SocketTimeoutException{
		
		ArrayList<State> states = new ArrayList<State>();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse httpResponse;

		httpResponse = httpClient.execute(httpPost);

		HttpEntity httpEntity = httpResponse.getEntity();

		String jsonString = EntityUtils.toString(httpEntity);
		
		try
		{
			JSONArray json = new JSONArray(jsonString);
			
			State state;
			JSONObject jsonObject, jsonSubObject;
			
			for (int jsonIndex=0; jsonIndex<json.length(); jsonIndex++)
			{
				state = new State();
				jsonObject = json.getJSONObject(jsonIndex);
				
				state.State = jsonObject.getString("1");
				state.Id = jsonObject.getString("2");
				state.Region = jsonObject.getString("3");
				
				JSONArray jsonStores = jsonObject.getJSONArray("4");
				
				state.Stores = new ArrayList<Store>();
				
				for (int storeIndex=0; storeIndex < jsonStores.length(); storeIndex++)
				{
					Store store = new Store();
					
					jsonSubObject = jsonStores.getJSONObject(storeIndex);
					
					store.Id = jsonSubObject.getString("1");
					store.Version = jsonSubObject.getString("2");
					store.ListID = jsonSubObject.getString("3");
					store.Name = jsonSubObject.getString("4");
					// The JSON gives no such value, so it is set to empty.
					store.CellFireID = "";
					
					state.Stores.add(store);
				}
				
				// Every state ends with the searchable coupon list, as in getStates.
				Store oStore = new Store();
	        	oStore.Id = "coupons";
	        	oStore.Version = "coupons";
	        	oStore.Name = "Searchable Coupon List";
	        	state.Stores.add(oStore);
				
				states.add(state);
			}
		}
		catch(Exception e){ 
			// Any failure returns the states parsed before it.
			String message = e.getMessage();
			Log.v("sdf", message);
		}
		
		return states;
	}
	
	
	public static ArrayList<Ad> getAdJson(String url) throws IOException, XmlPullParserException, SocketTimeoutException{
		
		ArrayList<Ad> ads = new ArrayList<Ad>();
			
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse httpResponse;

		httpResponse = httpClient.execute(httpPost);

		HttpEntity httpEntity = httpResponse.getEntity();

		String jsonString = EntityUtils.toString(httpEntity);
		
		try
		{
			JSONArray json = new JSONArray(jsonString);
			
			Ad ad;
			JSONObject jsonObject;
			
			for (int jsonIndex=0; jsonIndex<json.length(); jsonIndex++)
			{
				ad = new Ad();
				jsonObject = json.getJSONObject(jsonIndex);
				
				ad.ImagePath = jsonObject.getString("img");
				ad.WebsitePath = jsonObject.getString("href");
				
				ads.add(ad);
			}
		}
		catch(Exception e){ 
			// Any failure returns the ads parsed before it.
			String message = e.getMessage();
			Log.v("sdf", message);
		}
		
		return ads;
	}
	
	/**
	 * Only the first element of the array is read.
	 */
	public static Promotion getPromoJson(String url) throws IOException, XmlPullParserException, SocketTimeoutException{
		
		Promotion promotion = new Promotion();
		promotion.Approved = false;
			
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse httpResponse;

		httpResponse = httpClient.execute(httpPost);

		HttpEntity httpEntity = httpResponse.getEntity();

		String jsonString = EntityUtils.toString(httpEntity);
		
		try
		{
			JSONArray json = new JSONArray(jsonString);
			
			JSONObject jsonObject = json.getJSONObject(0);
				
			// Approved is set before Message, so if reading the message fails the result can be
			// approved with no message. Any earlier failure leaves it unapproved.
			promotion.Approved = jsonObject.getBoolean("approved");
			promotion.Message = jsonObject.getString("message");
		}
		catch(Exception e){ }
		
		return promotion;
	}
}
