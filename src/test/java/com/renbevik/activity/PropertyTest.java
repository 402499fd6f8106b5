/*
 * Drives the property-record and event screens through Robolectric against the server object
 * inherited from AppTestBase, checking paging, field filters and the paid check of an owner's
 * contact details. Each test opens an activity by its intent action and acts on its views through
 * the base helpers. It then compares what is shown with the server's own records and accounts.
 * Some tests change an account's points or valid date on the server directly, and that state holds
 * for the rest of the test.
 */
package com.renbevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class PropertyTest extends AppTestBase {

	private static final String MOBILE = "13700000001";

	@Test
	public void propertyListLoadsMoreAndOpensDetail() throws Exception {
		signIn(MOBILE, "pw1111", 0);
		EdataActivity edata = open(new Intent("com.renbevik.activity.ACTION_TOEDATA"));
		ListView list = (ListView) edata.findViewById(R.id.edata_list_view);
		// Eleven entries are a first page of ten rows plus the load-more footer, since
		// ListView.getCount counts footer views; the same reckoning gives 21 after the second
		// page.
		assertEquals(11, list.getCount());
		// A load tried offline must leave the list as it was, so only the online load below adds
		// rows and the count reaches 21, not 31.
		network(false);
		loadMore(edata);
		network(true);
		loadMore(edata);
		assertEquals(21, list.getCount());
		clickRow(list, 12);
		EdataDetailActivity detail = next(edata, "com.renbevik.activity.ACTION_TOEDATADETAIL");
		assertEquals(server.records.getJSONObject(12).getString("address"), text(detail, R.id.edata_address));

		type(edata, R.id.filter_value, "上海");
		click(edata, R.id.search_btn);
		loadMore(edata);
		// Position 10 is the first row of the second filtered page; it can equal record 10 only if
		// the filtered rows keep the server's order and the new page is appended after the first.
		assertEquals(server.records.getJSONObject(10).getString("address"), ((JSONObject) list.getAdapter().getItem(10)).getString("address"));

		network(false);
		click(edata, R.id.search_btn);
		// Footer views are subtracted so that zero means no data rows, whatever the footer state
		// after an offline search.
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
		// A fresh screen opened offline shows nothing at all, not even the footer, hence a
		// getCount of zero.
		EdataActivity offline = open(new Intent("com.renbevik.activity.ACTION_TOEDATA"));
		ListView empty = offline.findViewById(R.id.edata_list_view);
		assertEquals(0, empty.getCount());
	}

	@Test
	public void filterSearchesTheChosenField() throws Exception {
		EdataActivity edata = open(new Intent("com.renbevik.activity.ACTION_TOEDATA"));
		ListView list = (ListView) edata.findViewById(R.id.edata_list_view);
		Spinner field = (Spinner) edata.findViewById(R.id.filter_area_spinner);
		EditText value = (EditText) edata.findViewById(R.id.filter_value);
		// Searching with nothing typed must keep the very same adapter instance, so an empty
		// filter starts no new search.
		Object all = list.getAdapter();
		click(edata, R.id.search_btn);
		assertSame(all, list.getAdapter());

		String[][] cases = { { "address", "浦东" }, { "surname", "王" }, { "telephone", "021" } };
		for (int i = 0; i < cases.length; i++) {
			field.setSelection(i);
			idleUntil(() -> true);
			value.setText(cases[i][1]);
			// The last case searches from the keyboard's search action instead of the button, with
			// the field set as the activity's current focus first.
			if (i == 2) {
				shadowOf(edata).setCurrentFocus(value);
				value.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			} else {
				click(edata, R.id.search_btn);
			}
			// The expected count takes every server record whose chosen field contains the
			// fragment, so the screen must match substrings of that field alone.
			int expected = 0;
			for (int r = 0; r < server.records.length(); r++) {
				expected += server.records.getJSONObject(r).getString(cases[i][0]).contains(cases[i][1]) ? 1 : 0;
			}
			assertEquals(cases[i][0], expected, list.getAdapter().getCount() - list.getFooterViewsCount());
			for (int r = 0; r < expected; r++) {
				assertTrue(((JSONObject) list.getAdapter().getItem(r)).getString(cases[i][0]).contains(cases[i][1]));
			}
		}
		field.setSelection(0);
		idleUntil(() -> true);
		// The telephone search left no footer; the 上海 address search must add one back because its
		// results run past a page, as the load to 21 entries confirms.
		assertEquals(0, list.getFooterViewsCount());
		value.setText("上海");
		click(edata, R.id.search_btn);
		assertEquals(1, list.getFooterViewsCount());
		loadMore(edata);
		assertEquals(21, list.getCount());
	}

	@Test
	public void aSearchThatFitsOnePageDropsTheFooterAndDraws() throws Exception {
		EdataActivity edata = open(new Intent("com.renbevik.activity.ACTION_TOEDATA"));
		ListView list = (ListView) edata.findViewById(R.id.edata_list_view);
		// 徐汇 matches five records, one short page, so the footer is gone and getCount is the five
		// rows alone, checked after idling the looper and drawing.
		type(edata, R.id.filter_value, "徐汇");
		click(edata, R.id.search_btn);
		shadowOf(Looper.getMainLooper()).idle();
		draw(edata);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(5, list.getCount());
	}

	@Test
	@Config(qualifiers = "w320dp-h1400dp")
	public void eventsLoadedToTheEndDropTheFooterAndDraw() throws Exception {
		EventActivity events = open(new Intent("com.renbevik.activity.ACTION_TOEVENT"));
		ListView list = (ListView) events.findViewById(R.id.notice_list_view);
		// Twelve entries and no footer after one load mean the second page held the last events
		// and the footer was dropped.
		loadMore(events);
		draw(events);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(12, list.getCount());
	}

	@Test
	public void detailMasksOwnerAndOpensCheck() throws Exception {
		EdataDetailActivity detail = open(new Intent("com.renbevik.activity.ACTION_TOEDATADETAIL").putExtra("id", "1"));
		// Without a session the owner is masked: surname plus two stars, and each phone as its
		// first three digits and eight stars on its own line.
		assertEquals("王**", text(detail, R.id.edata_name));
		assertEquals("130********\n021********\n", text(detail, R.id.edata_mobile));
		assertEquals("上海市浦东新区世纪大道10号101室", text(detail, R.id.edata_address));
		click(detail, R.id.check_btn);
		EdataDetailCheckActivity check = next(detail, "com.renbevik.activity.ACTION_TOEDATADETAILCHECK");
		assertEquals("上海市浦东新区世纪大道10号101室", text(check, R.id.edata_address));
	}

	@Test
	public void checkSpendsAPointToShowTheOwner() throws Exception {
		signIn(MOBILE, "pw1111", 0);
		server.accounts.get(MOBILE).put("points", 2).put("valid_date", "2099-12-31");
		EdataDetailActivity detail = open(new Intent("com.renbevik.activity.ACTION_TOEDATADETAIL").putExtra("id", "1"));
		click(detail, R.id.check_btn);
		EdataDetailCheckActivity check = next(detail, "com.renbevik.activity.ACTION_TOEDATADETAILCHECK");
		assertEquals("王先生", text(check, R.id.edata_name));
		assertEquals("13012345678,02161234567", text(check, R.id.edata_mobile));
		assertEquals(1, server.accounts.get(MOBILE).getInt("points"));
		UserCheckedActivity checked = open(new Intent("com.renbevik.activity.ACTION_TOUSERCHECKED"));
		ListView list = (ListView) checked.findViewById(R.id.edatachecked_list_view);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("王先生", ((JSONObject) list.getAdapter().getItem(0)).getString("surname"));
	}

	@Test
	public void checkIsRefusedWithoutSessionPointsOrValidDate() throws Exception {
		// Refusals come in loop order: no session, then a session whose account lacks points, then
		// five points with a valid date already past; the sign-in at i == 1 stays in force at i ==
		// 2.
		String[] refusals = { "请先登录", "您的点数不足，请先购买点数", "您的账户已过期，请续费" };
		for (int i = 0; i < refusals.length; i++) {
			if (i == 1) {
				signIn(MOBILE, "pw1111", 0);
			} else if (i == 2) {
				server.accounts.get(MOBILE).put("points", 5).put("valid_date", "2020-01-01");
			}
			EdataDetailActivity detail = open(new Intent("com.renbevik.activity.ACTION_TOEDATADETAIL").putExtra("id", "2"));
			click(detail, R.id.check_btn);
			EdataDetailCheckActivity check = next(detail, "com.renbevik.activity.ACTION_TOEDATADETAILCHECK");
			assertEquals(refusals[i], dialogMessage());
			assertEquals("李**", text(check, R.id.edata_name));
			assertEquals(server.records.getJSONObject(1).getString("telephone").substring(0, 3) + "********",
					text(check, R.id.edata_mobile));
		}
		// The five points set at i == 2 remain, so no refusal spends a point.
		assertEquals(5, server.accounts.get(MOBILE).getInt("points"));
	}
}
