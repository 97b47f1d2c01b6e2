/*
 * A four-step dialog for adding a remote from a remote catalog: choose a category, then a brand,
 * then a model, then test the added remote's keys. CatalogRemoteDialog creates every piece of
 * state as a MutableState and passes it to CatalogRemoteDialogContent, which reads and writes that
 * state directly. Catalog pages go through reload, which calls store.loadRemoteCatalog and fills
 * the category, brand and model lists from the reply. Model details come from
 * store.loadRemoteCatalogDetail. The test step looks up the remote whose id is in testingRemoteId
 * in store.irLibrary.
 */
package com.dalmevia.corehub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmevia.corehub.data.UIHSStore
import com.dalmevia.corehub.model.RemoteCatalogBrand
import com.dalmevia.corehub.model.RemoteCatalogCategory
import com.dalmevia.corehub.model.RemoteCatalogRemote
import com.dalmevia.corehub.ui.theme.danger
import com.dalmevia.corehub.ui.theme.gold
import com.dalmevia.corehub.ui.theme.hairline
import com.dalmevia.corehub.ui.theme.surface3
import com.dalmevia.corehub.ui.theme.textDim
import com.dalmevia.corehub.ui.theme.textMuted
import com.dalmevia.corehub.ui.theme.textPrimary
import com.dalmevia.corehub.ui.theme.warning

/**
 * The add-from-catalog dialog of one kind ("ir" or "rf"): holds the flow's state and loads the
 * unfiltered first page when it opens. Back and outside taps close it only when nothing is
 * loading or busy, like its ✕.
 */
@Composable
fun CatalogRemoteDialog(kind: String, store: UIHSStore, onDismiss: () -> Unit) {
    // Values 1, 2 and 3 show the category, brand and model steps. Any other value shows the test
    // screen.
    val step = remember { mutableStateOf(1) }
    // Category and brand ids use 0 to mean "no filter". The "全部" cell has id 0, and reload writes
    // 0 back when a page is unfiltered.
    val selectedCategory = remember { mutableStateOf(0) }
    val selectedBrand = remember { mutableStateOf(0) }
    // Holds the full detail of the picked model. Every successful reload resets it to null.
    val selected = remember { mutableStateOf<RemoteCatalogRemote?>(null) }
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // This is kept apart from loading so that only the model rows and the progress bar react while
    // a detail fetch runs.
    val detailLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val categories = remember { mutableStateOf<List<RemoteCatalogCategory>>(emptyList()) }
    val brands = remember { mutableStateOf<List<RemoteCatalogBrand>>(emptyList()) }
    val remotes = remember { mutableStateOf<List<RemoteCatalogRemote>>(emptyList()) }
    // The test step finds the remote in store.irLibrary by this id. A null id, or an id that is
    // not in the library, shows the "added" message instead.
    val testingRemoteId = remember { mutableStateOf<String?>(null) }
    // Keyed on kind, so the first page is fetched again if kind changes. Category 0, brand 0 and a
    // blank search make reload fill both the category grid and the brand list.
    LaunchedEffect(kind) {
        reload(store, kind, selectedCategory, selectedBrand, query, loading, error, categories, brands, remotes, selected, 0, 0, "")
    }
    // This guard blocks closing during a catalog load or while the store reports irRemoteBusy. It
    // does not check detailLoading.
    UIHSDialog(onDismiss = { if (!loading.value && !store.irRemoteBusy) onDismiss() }) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CatalogRemoteDialogContent(
                kind, step, selectedCategory, selectedBrand, selected, query, loading, detailLoading, error,
                categories, brands, remotes, testingRemoteId, store, onDismiss,
            )
        }
    }
}

/**
 * Draws the header, the search controls for steps 2 and 3, the body of the current step, then the
 * progress bar and any error. Every tap changes the hoisted state passed in from
 * CatalogRemoteDialog.
 */
@Composable
private fun ColumnScope.CatalogRemoteDialogContent(
    kind: String,
    step: MutableState<Int>,
    selectedCategory: MutableState<Int>,
    selectedBrand: MutableState<Int>,
    selected: MutableState<RemoteCatalogRemote?>,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    detailLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    categories: MutableState<List<RemoteCatalogCategory>>,
    brands: MutableState<List<RemoteCatalogBrand>>,
    remotes: MutableState<List<RemoteCatalogRemote>>,
    testingRemoteId: MutableState<String?>,
    store: UIHSStore,
    onDismiss: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Back from step 3 clears the selection, which hides the detail card. Back from step 2
        // resets the brand to 0 but keeps the chosen category.
        if (step.value in 2..3) {
            TextButton(onClick = {
                if (step.value == 3) {
                    step.value = 2
                    selected.value = null
                } else {
                    step.value = 1
                    selectedBrand.value = 0
                }
            }, enabled = !loading.value && !store.irRemoteBusy) { Text("←") }
        }
        Column(Modifier.weight(1f)) {
            // Only "rf" gets the RF title. Any other kind is labelled as infrared.
            Eyebrow(if (kind == "rf") "添加射频遥控器" else "添加红外遥控器")
            Text(
                when (step.value) { 1 -> "选择设备类型"; 2 -> "选择品牌"; 3 -> "选择型号"; else -> "按键测试" },
                color = textPrimary,
                fontSize = 21.sp,
            )
        }
        TextButton(onClick = onDismiss, enabled = !loading.value && !store.irRemoteBusy) { Text("✕") }
    }

    // Search only filters brands and models, so the field and buttons appear only in steps 2 and
    // 3.
    if (step.value in 2..3) {
        RemoteField(
            query.value,
            { query.value = it },
            "搜索品牌或型号",
            "例如：Samsung / Epson",
            enabled = !loading.value && !store.irRemoteBusy,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RemoteAction(
                "搜索",
                enabled = !loading.value && !store.irRemoteBusy,
                modifier = Modifier.weight(1f),
                primary = true,
            ) {
                // In step 2 this searches within the current category with brand 0. In step 3 it
                // also keeps the chosen brand. For example, step 3 with category 5 and brand 12
                // calls reload(5, 12, query).
                reload(store, kind, selectedCategory, selectedBrand, query, loading, error, categories, brands, remotes, selected, if (step.value == 1) 0 else selectedCategory.value, if (step.value == 3) selectedBrand.value else 0, query.value)
            }
            RemoteAction(
                "清除",
                enabled = !loading.value && !store.irRemoteBusy,
                modifier = Modifier.weight(1f),
            ) {
                // The field is cleared first so that what it shows matches the blank search sent
                // to reload.
                query.value = ""
                reload(store, kind, selectedCategory, selectedBrand, query, loading, error, categories, brands, remotes, selected, if (step.value == 1) 0 else selectedCategory.value, if (step.value == 3) selectedBrand.value else 0, "")
            }
        }
    }

    when (step.value) {
        1 -> {
            // A synthetic "全部" cell with id 0 goes first. Seven fetched categories make eight
            // cells, which chunked(3) splits into rows of 3, 3 and 2.
            val displayCategories = listOf(RemoteCatalogCategory(0, "全部", 0, 0)) + categories.value
            displayCategories.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { category ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(16.dp))
                                .background(surface3)
                                .border(1.dp, hairline, RoundedCornerShape(16.dp))
                                .clickable(enabled = !loading.value && !store.irRemoteBusy) {
                                    // Picking a category resets the brand and moves to step 2. The
                                    // request uses an empty search whatever the field holds.
                                    selectedCategory.value = category.id
                                    selectedBrand.value = 0
                                    step.value = 2
                                    reload(store, kind, selectedCategory, selectedBrand, query, loading, error, categories, brands, remotes, selected, category.id, 0, "")
                                }
                                .padding(vertical = 16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(category.name, color = textPrimary, fontSize = 14.sp)
                            // The model count is hidden on the synthetic cell, whose counts are
                            // always 0.
                            if (category.id != 0) Text("${category.remoteCount} 个型号", color = textDim, fontSize = 10.sp)
                        }
                    }
                    // Spacers fill short rows so every cell keeps one third of the width. A row of
                    // 2 gets one spacer.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
        2 -> {
            // The empty message waits until loading is done, so it does not flash while a page is
            // being fetched.
            if (brands.value.isEmpty() && !loading.value) Text("没有匹配品牌", color = textMuted, fontSize = 12.sp)
            // Only the first 40 brands of the page are listed.
            brands.value.take(40).forEach { brand ->
                CatalogRow(brand.name, "${brand.remoteCount} 个型号", isSelected = false, enabled = !loading.value && !store.irRemoteBusy) {
                    selectedBrand.value = brand.id
                    step.value = 3
                    // The current query is kept when drilling into a brand, so step 3 shows only
                    // models that match both the brand and the search.
                    reload(store, kind, selectedCategory, selectedBrand, query, loading, error, categories, brands, remotes, selected, selectedCategory.value, brand.id, query.value)
                }
            }
        }
        3 -> {
            if (remotes.value.isEmpty() && !loading.value) Text("没有匹配型号。", color = textMuted, fontSize = 12.sp)
            // Only the first 30 models are listed.
            remotes.value.take(30).forEach { remote ->
                val displayName = remote.model.ifBlank { remote.name }
                CatalogRow(
                    displayName,
                    "${remote.brand} · ${remote.keys.size} 个按键${remote.frequencyHz?.let { " · $it Hz" } ?: ""}",
                    isSelected = selected.value?.id == remote.id,
                    enabled = !loading.value && !store.irRemoteBusy && !detailLoading.value,
                ) {
                    // All model rows stay disabled until the callback clears this flag. On
                    // failure, only the error is set and any earlier selection stays.
                    detailLoading.value = true
                    // Fetch the full detail of the picked model and make it the selection.
                    store.loadRemoteCatalogDetail(kind, remote.id) { detail, message ->
                        detailLoading.value = false
                        if (detail == null) {
                            error.value = message ?: "型号详情加载失败"
                        } else {
                            selected.value = detail
                        }
                    }
                }
            }
            // The gold card appears below the list for as long as a model is selected. It gets
            // step and testingRemoteId so it can change them itself.
            val picked = selected.value
            if (picked != null) {
                UIHSCard(borderColor = gold.copy(alpha = 0.55f), background = Color(0xFF1D1A15)) {
                    CatalogRemoteDialogDetail(
                        remote = picked,
                        store = store,
                        kind = kind,
                        testingRemoteId = testingRemoteId,
                        step = step,
                    )
                }
            }
        }
        else -> {
            // This is the test step. The remote is looked up in the local library, not in the
            // catalog reply.
            val target = store.irLibrary.remotes.firstOrNull { it.id == testingRemoteId.value }
            if (target == null) {
                Text("遥控器已添加。", color = textMuted, fontSize = 13.sp)
                RemoteAction("完成", enabled = true, modifier = Modifier.fillMaxWidth(), primary = true, onClick = onDismiss)
            } else {
                Text("对准设备，点击按键测试", color = textMuted, fontSize = 13.sp)
                // Test keys need remote-use permission, a store that is not busy and a library
                // that is not loading.
                val enabled = store.canUseRemotes && !store.irRemoteBusy && !store.irLibraryLoading
                if (target.acState != null) {
                    RemoteAction("电源 · 开机测试", enabled, Modifier.fillMaxWidth(), primary = true) {
                        // An air conditioner gets a single power-on test. It starts from the
                        // override state if one exists, otherwise from the library's acState, and
                        // only sets power to true.
                        val state = store.irAcOverrides[target.id] ?: target.acState!!
                        store.controlIrAc(target.id, state.copy(power = true))
                    }
                } else {
                    // Keeps at most four keys that have a signal and do not use AC state, with
                    // "power" first. Because true sorts before false and the sort is stable,
                    // [vol+, power, mute, ch+, ch-] becomes [power, vol+, mute, ch+].
                    val testKeys = target.buttons
                        .filter { it.hasSignal && !it.usesAcState }
                        .sortedByDescending { it.key == "power" }
                        .take(4)
                    if (testKeys.isEmpty()) {
                        Text("该型号没有可用按键，请删除后重试", color = warning, fontSize = 12.sp)
                    }
                    testKeys.forEach { button ->
                        RemoteAction(button.label, enabled, Modifier.fillMaxWidth(), primary = button.key == "power") {
                            store.transmitIrRemote(target.id, button.key)
                        }
                    }
                }
                Text("设备有反应吗？", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    RemoteAction(
                        "没反应 · 删除",
                        enabled = store.canEditRemotes,
                        modifier = Modifier.weight(1f),
                        danger = true,
                    ) {
                        // The dialog closes only after a successful delete. On failure it stays on
                        // the test screen.
                        store.deleteIrRemote(target.id) { success ->
                            if (success) onDismiss()
                        }
                    }
                    RemoteAction("有反应 · 完成", enabled = true, modifier = Modifier.weight(1f), primary = true, onClick = onDismiss)
                }
            }
        }
    }

    // One bar covers both page loads and detail loads.
    if (loading.value || detailLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
    // The error stays visible until the next reload clears it.
    error.value?.let { Text(it, color = danger, fontSize = 12.sp) }
}

/**
 * Fetches one catalog page for the given category, brand and search, then updates the lists. It
 * raises loading and clears any error before the request. On failure it keeps every list and the
 * current selection.
 */
private fun reload(
    store: UIHSStore,
    kind: String,
    selectedCategory: MutableState<Int>,
    selectedBrand: MutableState<Int>,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    categories: MutableState<List<RemoteCatalogCategory>>,
    brands: MutableState<List<RemoteCatalogBrand>>,
    remotes: MutableState<List<RemoteCatalogRemote>>,
    selected: MutableState<RemoteCatalogRemote?>,
    categoryId: Int,
    brandId: Int,
    search: String,
) {
    loading.value = true
    error.value = null
    store.loadRemoteCatalog(
        kind = kind,
        categoryId = categoryId,
        brandId = brandId,
        query = search,
    ) { page, message ->
        loading.value = false
        if (page == null) {
            error.value = message ?: "型号库加载失败"
            return@loadRemoteCatalog
        }
        // When the reply names a category or brand, that id replaces the one that was requested.
        val resolvedCategoryId = page.categoryId ?: categoryId
        val resolvedBrandId = page.brandId ?: brandId
        // The category grid is replaced only by an unfiltered reply with a blank search. Filtered
        // replies leave the full grid in place.
        categories.value = if (resolvedCategoryId == 0 && search.isBlank()) {
            remoteCatalogCategories(kind, page.categories)
        } else {
            categories.value
        }
        // A page filtered by brand leaves the brand list alone, so going back from step 3 still
        // shows the brands.
        brands.value = if (resolvedBrandId == 0) page.brands else brands.value
        // Only the value 0 is written back. A non-zero resolved id never overwrites the user's
        // choice.
        if (resolvedCategoryId == 0) selectedCategory.value = resolvedCategoryId
        if (resolvedBrandId == 0) selectedBrand.value = resolvedBrandId
        remotes.value = page.remotes
        selected.value = null
    }
}

/**
 * The categories of the step-1 grid for a catalog of [kind]: the reply's own entries minus any id 0,
 * which the grid keeps for its synthetic "全部", and minus categories without models.
 */
private fun remoteCatalogCategories(kind: String, categories: List<RemoteCatalogCategory>): List<RemoteCatalogCategory> =
    categories.filter { it.id != 0 && it.remoteCount > 0 }
