package org.talvalio.hunters.fragment

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import org.talvalio.hunters.App
import org.talvalio.hunters.Constants.LOCALE_KEY
import org.talvalio.hunters.R
import org.talvalio.hunters.api.ApiProvider
import org.talvalio.hunters.api.request.ResponseData
import org.talvalio.hunters.settings.Localization
import org.talvalio.hunters.settings.Settings

/**
 * The nickname, saved on the server, and the language of the app.
 */
class SettingsFragment : BasicFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        val nickName = rootView.findViewById<EditText>(R.id.settingsNickName)
        nickName.hint = App.t(LOCALE_KEY.SETTINGS_NICKNAME)
        val btnSave = rootView.findViewById<Button>(R.id.btnSaveNickName)
        btnSave.text = App.t(LOCALE_KEY.SETTINGS_BTN_SAVE)
        btnSave.setOnClickListener {
            ApiProvider.instance(activity).saveNickName(nickName.text.toString(), object : ApiProvider.ChangeNickNameCallback {
                override fun onRequestComplete(response: ResponseData.ChangeNickName) {
                    nickName.setText(response.userInfo?.nickName)
                    Snackbar.make(rootView, App.t(LOCALE_KEY.SNACKBAR_NICKNAME_SAVED), Snackbar.LENGTH_LONG).show()
                }

                override fun onErrorResponse(value: String) {
                    Snackbar.make(rootView, value, Snackbar.LENGTH_LONG).show()
                }

                override fun onDataNotAvailable() {
                }
            })
        }

        val langEn = rootView.findViewById<RadioButton>(R.id.settingsLangEn)
        val langRu = rootView.findViewById<RadioButton>(R.id.settingsLangRu)
        langEn.text = App.t(LOCALE_KEY.SETTINGS_LANG_EN)
        langRu.text = App.t(LOCALE_KEY.SETTINGS_LANG_RU)
        val settings = Settings.instance()!!
        val current = if (settings.localization?.currentLang() == Localization.Langs.LANG_RU) langRu else langEn
        current.isChecked = true
        rootView.findViewById<RadioGroup>(R.id.settingsLanguage).setOnCheckedChangeListener { _, checkedId ->
            settings.language = if (checkedId == R.id.settingsLangRu) Localization.Langs.LANG_RU else Localization.Langs.LANG_EN
        }
        return rootView
    }
}
