package jp.solvitix.sossignal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import jp.solvitix.sossignal.ui.SosApp
import jp.solvitix.sossignal.ui.SosTheme

/** アプリの入口。4つのタブを持つ SosApp を表示する。 */
class MainActivity : ComponentActivity() {

    private val vm: SosViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SosTheme { SosApp(vm, this) } }
    }
}
