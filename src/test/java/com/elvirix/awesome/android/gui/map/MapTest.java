package com.elvirix.awesome.android.gui.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestBase;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;

import org.junit.Test;

/** The map tab with the users' positions, and the app's own location sent as position. */
public class MapTest extends AppTestBase {

	private static final double LON = 8.682, LAT = 50.110;

	/** Taps the map just above the point, on its marker, and returns the dialog shown. */
	private static AlertDialog tap(MapView view, GeoPoint point) {
		Point at = view.getProjection().toPixels(point, null);
		AlertDialog before = latestDialog();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y - 2, 0));
		return awaitDialog(before);
	}

	@Test(timeout = 60000)
	public void usersWithAPositionAreOnTheMap() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		ElvirixTabActivity main = login("alice", "secret");
		await("alice sees bob", () -> service.getClientListController().getClientData(bob.getUserId()) != null);
		bob.sendPacket(new PTTPositionUpdate(false, 1, LON, LAT));

		MapActivity map = openTab(main, 1, MapActivity.class);
		MapView view = (MapView) map.findViewById(R.id.mapview);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 640);
		ItemizedOverlay<?> positions = (ItemizedOverlay<?>) view.getOverlays().get(1);
		await("one marker, bob's", () -> positions.size() == 1);
		GeoPoint bobAt = new GeoPoint((int) (LAT * 1E6), (int) (LON * 1E6));

		AlertDialog dialog = tap(view, bobAt);
		assertEquals("Bob Online", shadowOf(dialog).getTitle().toString());
		assertEquals("Call Bob|Chat|Follow", itemsOf(dialog));
		shadowOf(dialog).clickOnItem(2);
		await("centred on bob", () -> view.getProjection().toPixels(bobAt, null).equals(new Point(240, 320)));
		assertEquals(bob.getUserId(), service.getUserIdToFollow());

		dialog = tap(view, bobAt);
		assertEquals("Call Bob|Chat|Stop following", itemsOf(dialog));
		shadowOf(dialog).clickOnItem(0);
		awaitStarted(SessionDialogActivity.class);
		await("bob is called", () -> received(bob, PTTSessionRequest.class).size() == 1);

		shadowOf(tap(view, bobAt)).clickOnItem(1);
		await("chat tab", () -> main.getTabHost().getCurrentTab() == 3);
		assertEquals(bob.getUserId(), service.getChatUser());
	}

	@Test(timeout = 60000)
	public void locationUpdatesAreSentAsPositions() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		bob.setSubscription(2);
		login("alice", "secret");
		int alice = service.getClient().getUserId();
		await("bob sees alice", () -> bob.getClientListController().getClientData(alice) != null);

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);

		await("bob sees alice's position", () -> bob.getClientListController().getClientData(alice).hasPosition());
		ClientData seen = bob.getClientListController().getClientData(alice);
		assertEquals(LAT, seen.getLatitude(), 1e-5);
		assertEquals(LON, seen.getLongitude(), 1e-5);
		assertEquals("network position", 3, seen.getMethod());
	}
}
