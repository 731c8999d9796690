/*
 * Shows a layer details fragment, passing it the intent's extras as its arguments.
 */
package com.pelvalia;

import android.os.Bundle;

import com.pelvalia.analytics.AnalyticsActivity;
import com.pelvalia.player.R;
import com.pelvalia.ui2.LayerDetailsFragment;

public class LayerDetailsActivity extends AnalyticsActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layar_activity_layer_details);
		// Only on first creation: after recreation the fragment manager restores the existing
		// fragment, so adding another would duplicate it.
		if(savedInstanceState == null) {
			LayerDetailsFragment fragment = createDetailsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
			.add(R.id.content, fragment)
			.commit();
		}
	}
	
	public LayerDetailsFragment createDetailsFragment() {
		return new LayerDetailsFragment();
	}
}
