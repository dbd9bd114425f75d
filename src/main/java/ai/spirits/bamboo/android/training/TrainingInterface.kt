/*
 * Supplies implementers with a default way to show a result dialog: it inflates the layout, fills
 * the title, score and stage image from the arguments, and wires the two icons to the callback.
 * Closing reports viewClosed, while sharing renders the drawn area to an image, saves it and hands
 * the saved path to shareToPYQ.
 */
package ai.spirits.bamboo.android.training

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.utils.ImageUtils2
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

interface TrainingInterface {
    fun showSuccessView(trainingTtitle:String,score:String,context: Context,callback: ConformCallback,strStage:String="")
    {
        val dialog = Dialog(context, R.style.AlertDialogStyle)

        val inflate: View = LayoutInflater.from(context).inflate(R.layout.view_training_success, null)

        val close = inflate.findViewById<ImageView>(R.id.ivClose)
        val tvScore = inflate.findViewById<TextView>(R.id.tvScore)
        val tvTitle = inflate.findViewById<TextView>(R.id.tvTitle)

        val ivShare = inflate.findViewById<ImageView>(R.id.ivShare)

        val ivStage = inflate.findViewById<ImageView>(R.id.ivStageSuccess)

        val drawedArea = inflate.findViewById<ConstraintLayout>(R.id.drawedArea)

        tvTitle.text=trainingTtitle
        // The score is shown with a fixed suffix, so "12" reads as "12秒".
        tvScore.text=score+"秒"

        // The stage image appears only when a stage string was passed, so the default argument
        // leaves it hidden.
        if(strStage!="")
            ivStage.visibility=View.VISIBLE
        else
            ivStage.visibility=View.GONE

        close.setOnClickListener {
            callback.viewClosed()
            // dismiss does not fire the cancel listener set below, so viewClosed runs only once on
            // this path.
            dialog.dismiss()
        }

        ivShare.setOnClickListener {
            // Sizes are read at tap time, after layout. RGB_565 has no alpha, so the white fill
            // gives transparent parts of the view a white background instead of black.
            val bitmap = Bitmap.createBitmap(drawedArea.width, drawedArea.height, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            drawedArea.draw(canvas)
            val file_path: String
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.R
            ) { //API >= 30
                file_path = ImageUtils2.saveImageToGallery2(
                    context,
                    bitmap, 100
                )
            } else {
                file_path = ImageUtils2.saveImageToGallery(
                    context,
                    bitmap, 100
                )
            }

            // Sharing closes the dialog without calling viewClosed.
            callback.shareToPYQ(file_path)
            dialog.dismiss()
        }


        dialog.setContentView(inflate)

        // Outside taps are ignored; the close icon, the share icon and the back key notify
        // the callback.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { callback.viewClosed() }

        dialog.show()
    }
}
