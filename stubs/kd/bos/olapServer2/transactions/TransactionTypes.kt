// Stand-in for the engine library: transaction kinds as bit flags; a command's requirement is an OR of them.
package kd.bos.olapServer2.transactions

enum class TransactionTypes(val code: Int) {
    NoneTransaction(1),
    ReadOnlyTransaction(2),
    WriteTransaction(4),
    MetadataTransaction(8),
    ExtendMetadataTransaction(16);

    companion object {
        /** Whether [actual] (none when null) is one of the kinds in [required]. */
        fun match(required: Int, actual: TransactionTypes?): Boolean = required and (actual ?: NoneTransaction).code != 0

        /** The weakest kind in [required]. */
        fun lowerLevel(required: Int): TransactionTypes = values().firstOrNull { required and it.code != 0 } ?: NoneTransaction
    }
}
