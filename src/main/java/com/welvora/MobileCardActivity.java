/*
 * Shows a description passed in the intent and lists two or three card-type rows. Each row opens
 * KBCardActivity with the same CardType and description, and its own fixed MobileType code. The
 * third row appears only for the two CardType values checked at the end of onCreate.
 */
package com.welvora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MobileCardActivity extends Activity {
    /**
     * Holds the incoming CardType with "new" in front, and every row passes it on unchanged.
     */
    private String cardType = "";
    private String describe = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mobilecard);

        Intent intent = getIntent();
        // Example: CardType "50" becomes "new50"; a missing extra gives "newnull".
        cardType = "new" + intent.getStringExtra("CardType");
        describe = intent.getStringExtra("Describe");

        TextView tv = (TextView) findViewById(R.id.textViewInfo);
        tv.setText(describe);

        // Registers with the application, and onDestroy removes it again.
        MyApplication.getApp().addActivity(this);
        LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        LinearLayout layoutYD = (LinearLayout) findViewById(R.id.linearLayoutTypeYD);
        layoutYD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(MobileCardActivity.this, KBCardActivity.class);
                intent.putExtra("CardType", cardType);
                intent.putExtra("MobileType", "szx");
                intent.putExtra("Describe", describe);
                startActivity(intent);
            }
        });

        LinearLayout layoutLT = (LinearLayout) findViewById(R.id.linearLayoutTypeLT);
        layoutLT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(MobileCardActivity.this, KBCardActivity.class);
                intent.putExtra("CardType", cardType);
                intent.putExtra("MobileType", "ltk");
                intent.putExtra("Describe", describe);
                startActivity(intent);
            }
        });

        LinearLayout layoutDX = (LinearLayout) findViewById(R.id.linearLayoutTypeDX);
        layoutDX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(MobileCardActivity.this, KBCardActivity.class);
                intent.putExtra("CardType", cardType);
                intent.putExtra("MobileType", "dxk");
                intent.putExtra("Describe", describe);
                startActivity(intent);
            }
        });

        // For any other value, such as "new30", the third row is hidden and the second row gets
        // the bottom-cell background because it is now the last row.
        if (!"new50".equals(cardType) && !"new100".equals(cardType)) {
            layoutDX.setVisibility(View.GONE);
            layoutLT.setBackgroundResource(R.drawable.css_cell_bottom);
        }
    }

    public void onDestroy() {
        MyApplication.getApp().removeActivity(this);
        super.onDestroy();
    }
}
