/*
 * Checks the data layer without screens: XMLOperation's XML and JSON parsers read bodies from a
 * local HTTP server started by serve, the state reader and stored-list writer use temp files, and
 * the list and item repositories and State.equals are called on their own. serve keeps its server
 * in mServer so the @After method can stop it after each test.
 */
package com.dorrazo.grocerylist.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrazo.grocerylist.library.data.List;
import com.dorrazo.grocerylist.library.data.ListItem;
import com.dorrazo.grocerylist.library.data.ListItemRepository;
import com.dorrazo.grocerylist.library.data.ListRepository;
import com.dorrazo.grocerylist.library.data.State;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The parsers, repositories and State.equals that the screens rest on. */
public class DataRulesTest extends AppTest {

	/**
	 * Holds the one server a test started; serve overwrites it, so a test that serves twice must
	 * stop the first server itself.
	 */
	private HttpServer mServer;

	/** Serves the body once at a localhost address, as the backend would. */
	String serve(final String body) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" answers every path, including the "/list" path the returned URL names.
		mServer.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length sent is the byte count of the UTF-8 body, not its char count, so
			// non-ASCII text still matches the header.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		mServer.start();
		return "http://localhost:" + mServer.getAddress().getPort() + "/list";
	}

	@After
	public void stopServer() {
		if (mServer != null)
			mServer.stop(0);
	}

	/**
	 * Builds one row element with a cell per argument, in order; cell text goes in unescaped, so
	 * arguments must not hold markup characters.
	 */
	static String row(String... cells) {
		StringBuilder row = new StringBuilder("<row>");
		for (String cell : cells)
			row.append("<cell>").append(cell).append("</cell>");
		return row.append("</row>").toString();
	}

	@Test
	public void xmlRowsFillFieldsByCellPositionAndDropUnparsablePrices() throws Exception {
		// Cells are read by position; as the expected list shows, a row with a digit rating and an
		// unparsable price is dropped ("Bad first", "Bad"), the same bad price under "b5" is kept
		// as 0.0, an empty rating becomes "b", padded values come back trimmed, and the "5" title
		// row comes back rated "n".
		ArrayList<ListItem> items = XMLOperation.readXMLFile(serve("<rows>"
				+ row("3", "Bad first", "", "", "abc") + row("5", "Title", "", " hdr ", "")
				+ row(" 4 ", "Beef", "$2", "save", "2.49") + row("", "Section", "", "", "9")
				+ row("f", "Free", "", "", "3.00") + row("3", "Bad", "", "", "abc") + row("b5", "Dairy", "", "", "abc")
				+ "</rows>"));
		ArrayList<String> read = new ArrayList<String>();
		for (ListItem item : items)
			read.add(item.Rating + "/" + item.Item + "/" + item.SalePrice + "/" + item.AdditionalSavings + "/" + item.Price);
		assertEquals(Arrays.asList("n/Title//hdr/0.0", "4/Beef/$2/save/2.49", "b/Section///0.0", "f/Free///0.0",
				"b5/Dairy///0.0"), read);
	}

	@Test
	public void storeJsonNamesStoreRowsInOrderAndKeepRowsBeforeAFault() throws Exception {
		// A row missing fields ends reading, so the "Late" row after it never appears; the rows
		// before it come back in order, store rows named from the given list.
		ArrayList<ListItem> items = XMLOperation.getStoreJSON(serve("[{\"2\":\"s\",\"4\":\"\",\"5\":\"\",\"6\":0},"
				+ "{\"2\":\"s\",\"4\":\"\",\"5\":\"\",\"6\":2},{\"2\":\"5\",\"3\":\"Milk\",\"4\":\"$1\",\"5\":\"x\",\"6\":1.5},"
				+ "{\"2\":\"s\",\"4\":\"\",\"5\":\"\",\"6\":1},{\"2\":\"4\"},{\"2\":\"3\",\"3\":\"Late\",\"4\":\"\",\"5\":\"\",\"6\":1}]"),
				new ArrayList<String>(Arrays.asList("A", "B", "C")));
		// Three items survive: two store rows and Milk, whose price is read as the double 1.5.
		assertEquals(3, items.size());
		assertEquals("B", items.get(0).Item);
		assertEquals("Milk", items.get(1).Item);
		assertEquals(1.5, items.get(1).Price, 0);
		assertEquals("C", items.get(2).Item);
	}

	@Test
	public void promotionReadsTheApprovalAndMessage() throws Exception {
		// Approved comes from the first object's approved flag.
		assertTrue(XMLOperation.getPromoJson(serve("[{\"approved\":true,\"message\":\"P-1\"}]")).Approved);
		// The first server is stopped here because the next serve replaces mServer.
		stopServer();
		// A body that is not JSON yields a promotion with Approved false rather than an exception.
		assertFalse(XMLOperation.getPromoJson(serve("not json")).Approved);
	}

	@Test
	public void xmlStatesAndStoredFile() throws Exception {
		File states = File.createTempFile("states", ".xml");
		Files.write(states.toPath(), ("<states><state><id>GA</id><region>atl</region><name>Georgia</name>"
				+ "<store value=\"kroger\" cellfireid=\"cf1\" id=\"101\" version=\"8\">Kroger</store></state>"
				+ "<state><id>TX</id><name>Texas</name><store value=\"heb\" id=\"301\" version=\"8\">H-E-B</store>"
				+ "</state></states>").getBytes(StandardCharsets.UTF_8));
		// getStates takes a URL string, so a file: URI of the temp file works as well as an HTTP
		// address.
		ArrayList<State> read = XMLOperation.getStates(states.toURI().toString());
		assertEquals(2, read.size());
		assertEquals("atl", read.get(0).Region);
		assertEquals("cf1", read.get(0).Stores.get(0).CellFireID);
		// The store's id attribute lands in ListID and its cellfireid attribute in CellFireID.
		assertEquals("101", read.get(0).Stores.get(0).ListID);
		// Each state gets one extra store with Id "coupons" after its own, here at place 1 for
		// both states.
		assertEquals("coupons", read.get(0).Stores.get(1).Id);
		// A state with no region element reads as an empty string, not null.
		assertEquals("", read.get(1).Region);
		assertEquals("H-E-B", read.get(1).Stores.get(0).Name);
		assertEquals("coupons", read.get(1).Stores.get(1).Id);

		File stored = File.createTempFile("list", ".bin");
		// writeStoredFile uses Java serialization, so an ObjectInputStream reads back the
		// ArrayList of ListItem.
		XMLOperation.writeStoredFile(new ArrayList<ListItem>(Arrays.asList(new ListItem("5", "Milk", "$1", "", 1))),
				stored.getPath());
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stored))) {
			assertEquals("Milk", ((ArrayList<ListItem>) in.readObject()).get(0).Item);
		}
	}

	@Test
	public void repositoriesUpdateAndDelete() {
		ListRepository lists = new ListRepository(RuntimeEnvironment.getApplication());
		ListItemRepository items = new ListItemRepository(RuntimeEnvironment.getApplication());
		// saveList stores a list with at least one item, which the item steps below take as their
		// first item.
		long id = MainActivityTest.saveList("Before", List.GROCERY_LIST);
		List list = lists.get(id);
		list.Title = "After";
		list.Notes = "notes";
		lists.update(list);
		assertEquals("After", lists.get(id).Title);
		assertEquals("notes", lists.get(id).Notes);
		List missing = new List();
		missing.Id = 99;
		missing.StoreId = "x";
		missing.StateId = "";
		// Updating a list whose Id 99 is not stored adds no row, so the count stays at one.
		lists.update(missing);
		assertEquals(1, lists.list().size());

		ListItem item = items.list(id).get(0);
		item.Quantity = 3;
		item.Checked = false;
		items.update(item);
		assertEquals(3, items.get(item.Id).Quantity);
		assertFalse(items.get(item.Id).Checked);
		ListItem unsaved = new ListItem("4", "Eggs", "", "", 2);
		unsaved.ListId = id;
		// An item never saved before is inserted by update, so the list then holds two items.
		items.update(unsaved);
		assertEquals(2, items.list(id).size());

		// Deleting the first item leaves only Eggs; deleteAll then clears the list's items before
		// the list itself is deleted.
		items.delete(item.Id);
		assertEquals(Arrays.asList("Eggs"), Arrays.asList(items.list(id).get(0).Item));
		items.deleteAll(id);
		lists.delete(id);
		assertEquals(0, items.list(id).size());
		assertEquals(0, lists.list().size());
	}

	@Test
	public void stateEqualsAnotherStateOrAnIdStringIgnoringCase() {
		State georgia = new State();
		georgia.Id = "GA";
		State other = new State();
		other.Id = "ga";
		// equals compares Id ignoring case, both against another State and against a plain id
		// string; other types are unequal.
		assertTrue(georgia.equals(other));
		assertTrue(georgia.equals("Ga"));
		assertFalse(georgia.equals("FL"));
		assertFalse(georgia.equals(1));
		// indexOf relies on equals, so a State whose id differs only in case is found at place 0.
		assertEquals(0, new ArrayList<State>(Arrays.asList(georgia)).indexOf(other));
	}
}
