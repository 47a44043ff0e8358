/*
 * An activity whose only work is setting its Compose content to StoreRoot, which hands all drawing
 * to the themedNavGraph composable.
 */
package space.alnevex.store

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { StoreRoot() }
    }
}

/**
 * The app theme around the navigation graph.
 */
@Composable
fun StoreRoot() {
    ComposableSingletonsMainActivityKt.themedNavGraph()
}
