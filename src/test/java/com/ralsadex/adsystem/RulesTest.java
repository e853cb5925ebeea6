/*
 * Checks three rules of the ad system against fixed input: how AdParse turns a nested ad reply
 * into AdsInformation, that one bad content item leaves the whole content list empty, and how
 * AdInforDatabase stores spot lists and exposure counts. The first two tests parse strings only.
 * The third writes to an app database through Robolectric.
 */
package com.ralsadex.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsadex.adsystem.core.AdParse;
import com.ralsadex.adsystem.database.AdInforDatabase;
import com.ralsadex.adsystem.info.AdExpiryDate;
import com.ralsadex.adsystem.info.AdsContent;
import com.ralsadex.adsystem.info.AdsInformation;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void parsesNestedRangesAndPvtpmObjects() {
		// One item holding one date range with two time ranges, and a pvtpm array whose second
		// object has no "pvtpm" key.
		AdsInformation info = new AdParse().parseAdInformation("{\"ad\":{\"pid\":\"p1\",\"interval\":30,\"content\":[{"
				+ "\"mid\":\"m1\",\"type\":\"I\",\"src\":\"http://h/x/a.png\",\"show_interval\":12,"
				+ "\"date_range\":[{\"start_date\":\"2026-01-01\",\"end_date\":\"2026-12-31\",\"time_range\":"
				+ "[{\"start_time\":\"08:00:00\",\"end_time\":\"12:00:00\"},{\"start_time\":\"14:00:00\",\"end_time\":\"18:00:00\"}]}],"
				+ "\"pvtpm\":[{\"pvtpm\":\"http://t/1\"},{\"other\":1}]}]}}");
		assertEquals(30, info.getAdsShowInterval());
		AdsContent item = info.getAdsContentList().get(0);
		assertEquals("a.png", item.getAdsFileName());
		assertEquals(12, item.getAdShowInterval());
		AdExpiryDate date = item.getAdExpiryDateList().get(0);
		assertEquals("2026-12-31", date.getAdEndDate());
		assertEquals("14:00:00", date.getAdExpiryTimeList().get(1).getAdStartTime());
		assertEquals("http://t/1", item.getAdPvtpmList().get(0).getAdPvtpm());
		// The object without a "pvtpm" key still yields an entry whose value is null, so entries
		// keep their array positions.
		assertEquals(null, item.getAdPvtpmList().get(1).getAdPvtpm());
	}

	@Test
	public void aBadItemLeavesNoContentList() {
		// The second item's width is "wide", not a number. The first item is valid but is dropped
		// as well, while pid is still read.
		AdsInformation info = new AdParse().parseAdInformation(
				"{\"ad\":{\"pid\":\"p1\",\"content\":[{\"mid\":\"m1\"},{\"mid\":\"m2\",\"width\":\"wide\"}]}}");
		assertEquals("p1", info.getAdID());
		assertTrue(info.getAdsContentList().isEmpty());
	}

	@Test
	public void spotListsAreReplacedAndExposuresKeepOneRowPerId() {
		AdInforDatabase db = new AdInforDatabase(RuntimeEnvironment.getApplication());
		db.addAdSpotInfor("boot", new ArrayList<String>(Arrays.asList("a", "b")));
		db.addAdSpotInfor("other", new ArrayList<String>(Arrays.asList("c")));
		// A second call for the same spot replaces "a","b" with "d" rather than adding to them,
		// and "other" stays as it was.
		db.addAdSpotInfor("boot", new ArrayList<String>(Arrays.asList("d")));
		assertEquals(Arrays.asList("d"), db.getAdSpotInfoList("boot"));
		assertEquals(Arrays.asList("c"), db.getAdSpotInfoList("other"));

		db.addAdExposure("boot", 2);
		// The second count for "boot" overwrites the first, so the read gives 5 rather than 7 or
		// 2.
		db.addAdExposure("boot", 5);
		assertEquals(5, db.getAdExposureTimes("boot"));
	}
}
