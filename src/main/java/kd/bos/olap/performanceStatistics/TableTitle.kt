package kd.bos.olap.performanceStatistics

/**
 * Header of one table column: caption is display text, title an identifier, description
 * explanatory text.
 */
@Suppress("MemberVisibilityCanBePrivate")
class TableTitle(caption: String, title: String, description : String){

    val caption = caption

    val title = title

    val description = description
}
