/*
 * Two comparisons with a ? placeholder; in a null check they choose IS NULL or IS NOT NULL.
 */
package app.value

enum class SqlOperator(
    val symbol: String
) {
    JEST_ONE("=?"),
    EXCEPT_ONE("!=?");
}
