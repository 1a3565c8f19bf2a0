// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: not served here;
// only the members this app calls. Its view draws nothing; a tap on it gives the map a position.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
	private boolean ready = false;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (ready)
			callback.onMapReady(map);
		else
			pending.add(callback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = new View(inflater.getContext());
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					map.click(event.getX(), event.getY(), v.getWidth(), v.getHeight());
				return true;
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ready = true;
		for (OnMapReadyCallback callback : pending)
			callback.onMapReady(map);
		pending.clear();
	}
}
