package ai.spirits.bamboo.android.activity

import ai.spirits.bamboo.android.BambooActivity
import ai.spirits.bamboo.android.R

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

class ShowAgreementActivity : BambooActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_agreement)
        initView()

        // Both extras are optional. Without URL the WebView loads nothing.
        if (getIntent().hasExtra("TITLE")) {
            findViewById<TextView>(R.id.tvTitle).setText(getIntent().getStringExtra("TITLE"))
        }
        if (getIntent().hasExtra("URL")) {
            // A URL extra that is present but null is turned into the text "null".
            findViewById<WebView>(R.id.webview).loadUrl("${getIntent().getStringExtra("URL").toString()}")
        }
    }

    fun initView() {
        findViewById<ImageView>(R.id.ivGoBack).setOnClickListener {
            finish()
        }
    }
}
