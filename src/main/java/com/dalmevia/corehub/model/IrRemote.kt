/*
 * Immutable remote holding its buttons; acState defaults to null and catalogBound to false.
 */
package com.dalmevia.corehub.model

data class IrRemote(
    val id: String,
    val name: String,
    val brand: String,
    val category: String,
    val buttons: List<IrRemoteButton>,
    val acState: IrAcState? = null,
    val catalogBound: Boolean = false,
) {
    /**
     * The match ignores case, so a category of "RF" also counts.
     */
    val isRf: Boolean get() = category.equals("rf", ignoreCase = true)
}
