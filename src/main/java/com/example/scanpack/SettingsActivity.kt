/*
 * Edits the server address and the cloud storage switch. Save checks the typed address, stores
 * both values with SettingsManager and points ApiClient at the address. Test Connection pings
 * whatever is typed, without saving it.
 */
package com.example.scanpack

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.scanpack.databinding.ActivitySettingsBinding
import com.example.scanpack.network.ApiClient
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.editServerUrl.setText(SettingsManager.getServerUrl(this))
        binding.switchCloudStorage.isChecked = SettingsManager.isCloudStorageEnabled(this)

        binding.buttonSaveSettings.setOnClickListener {
            val url = binding.editServerUrl.text.toString().trim()
            // toHttpUrlOrNull takes only http and https URLs.
            if (url.toHttpUrlOrNull() == null) {
                TopToast.show(this, "请输入有效的服务器地址（http:// 或 https://）", TopToast.Type.WARNING)
                return@setOnClickListener
            }
            SettingsManager.saveSettings(this, url, binding.switchCloudStorage.isChecked)
            // ApiClient keeps its own copy of the address, so only a successful Save changes where
            // uploads go.
            ApiClient.updateBaseUrl(url)
            TopToast.show(this, "设置已保存", TopToast.Type.SUCCESS)
        }

        binding.buttonTestConnection.setOnClickListener {
            val url = binding.editServerUrl.text.toString().trim()
            binding.textConnectionStatus.text = "正在测试连接…"
            // The request blocks, and Android refuses network calls on the main thread, so it runs
            // on a plain thread. It posts its answer back with runOnUiThread, since only that
            // thread may touch the views.
            Thread {
                val reachable = ApiClient.testConnection(url)
                runOnUiThread {
                    binding.textConnectionStatus.text = if (reachable) "连接成功" else "无法连接服务器"
                }
            }.start()
        }

        binding.buttonBack.setOnClickListener { finish() }
    }
}
