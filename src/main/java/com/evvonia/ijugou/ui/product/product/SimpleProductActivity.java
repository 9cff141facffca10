/*
 * Activity that only sets the simple product layout as its content, with no data loading and no
 * click handling.
 */
package com.evvonia.ijugou.ui.product.product;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.evvonia.ijugou.R;

public class SimpleProductActivity extends Activity {
  private ImageView ivToolbarReturn;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple_product);
  }
}
