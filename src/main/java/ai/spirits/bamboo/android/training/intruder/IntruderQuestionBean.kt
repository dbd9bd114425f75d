/*
 * Plain mutable holder for a question's id, title and answer.
 */
package ai.spirits.bamboo.android.training.intruder

class IntruderQuestionBean {
    var id : String = ""
    var title : String = ""
    var answer : String = ""
}
