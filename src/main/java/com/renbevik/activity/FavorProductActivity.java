/*
 * Shows a mostly static favor-product screen with its font icons applied. The back button finishes
 * the screen with a slide-out animation, and the buy row only shows an "on developing" dialog.
 */
package com.renbevik.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renbevik.util.DialogUtil;
import com.renbevik.util.Utils;

public class FavorProductActivity extends BaseActivity {

	private Button back_btn;
	private LinearLayout buy_ll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.favor_product);
		
		// Font icons are applied to the views under the scroll view, so icon text must sit inside
		// it to render.
		Utils.fontAwesomeSet(getApplicationContext(), findViewById(R.id.scroll_view));
		
		back_btn = (Button) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		
		buy_ll = (LinearLayout) findViewById(R.id.buy);
		buy_ll.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				DialogUtil.showDialog(FavorProductActivity.this, R.string.on_developing, false);
			}
		});
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}

}
