/*
 * Shows the app's four screens in a Compose navigation graph that starts at "chat". A Scaffold
 * puts a bottom tab bar around the graph, and the bar appears only in portrait. The route of the
 * current back-stack entry is passed to the bar so it can highlight the matching tab. Each tap
 * navigates with popUpTo("chat") and state saving, so every tab keeps its state and the back stack
 * does not grow. The settings and history screens go back with popBackStack.
 */
package com.example.multiai.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import com.example.multiai.data.settings.SettingsStore

@Composable
fun AppNavHost(
    context: Context,
    navController: NavHostController = rememberNavController(),
    modifier: Modifier = Modifier
) {
    // remember keeps one SettingsStore across recompositions; context is not a key, so a different
    // context passed later does not create a new store.
    val settings = remember { SettingsStore(context) }

    // 取当前路由
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Until the graph has an entry, fall back to "chat" so the start tab is highlighted from the
    // first frame.
    val currentRoute = backStackEntry?.destination?.route ?: "chat"

    // 横竖屏判断：横屏不显示底部导航
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // In landscape the bottomBar slot is empty, so innerPadding has no bottom inset; screens also
    // get isLandscape to adapt.
    Scaffold(
        bottomBar = {
            if (!isLandscape) {
                BottomNavBar(
                    currentRoute = currentRoute,
                    onSelect = { route ->
                        navController.navigate(route) {
                            // Pops everything above "chat" and saves its state: chat → web →
                            // history leaves the stack as chat, history instead of chat, web,
                            // history.
                            popUpTo("chat") { saveState = true }
                            // Tapping the tab already on top does not push a second copy;
                            // restoreState brings back what an earlier popUpTo saved.
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                )
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "chat",
            modifier = modifier.padding(innerPadding)
        ) {
            composable("chat") {
                ChatScreen(
                    navController = navController,
                    isLandscape = isLandscape
                )
            }

            composable("web") {
                WebViewScreen(navController, isLandscape)
            }

            // After tab navigation the entry below is "chat", so onBack usually lands there.
            composable("settings") {
                SettingsScreen(
                    settings = settings,
                    onBack = { navController.popBackStack() }
                )
            }

            composable("history") {
                HistoryScreen(
                    context = context,
                    onBack = { navController.popBackStack() }
                )
            }
        }
    }
}

@Composable
private fun BottomNavBar(
    currentRoute: String,
    onSelect: (String) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 2.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Routes must match the composable routes exactly; navigate throws for an unknown
            // route and the highlight would never match.
            BottomNavItem("对话", "chat", currentRoute, onSelect)
            BottomNavItem("卡片", "web", currentRoute, onSelect)
            BottomNavItem("历史", "history", currentRoute, onSelect)
            BottomNavItem("设置", "settings", currentRoute, onSelect)
        }
    }
}

@Composable
private fun RowScope.BottomNavItem(
    label: String,
    route: String,
    currentRoute: String,
    onSelect: (String) -> Unit
) {
    val selected = currentRoute == route
    // The click lambda is rebuilt only when route or onSelect changes.
    val click = remember(route, onSelect) { { onSelect(route) } }

    TextButton(
        onClick = click,
        modifier = Modifier.weight(1f)
    ) {
        Text(
            label,
            color = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
