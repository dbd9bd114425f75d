/*
 * Shows a list of areas as tappable names, coloring those whose code appears in a selected set
 * darker than the rest. setAllData supplies both the rows and the selected beans, reducing the
 * selected beans to a list of code strings that each bind checks. A tap on a name hands that row's
 * bean to the CitySelectListener given through setInterface, which has to be set before any row is
 * tapped.
 */
package ai.spirits.bamboo.android.adapters

import ai.spirits.bamboo.android.R
import ai.spirits.bamboo.android.bean.SelectAreaBean
import ai.spirits.bamboo.android.inerface.CitySelectListener
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class CityAdapter : RecyclerView.Adapter<CityAdapter.ViewHolder>() {
    private var data :List<SelectAreaBean> =  ArrayList()
    lateinit var  mContext : Context
    private lateinit var mCitySelectListener: CitySelectListener
    /**
     * Codes of the selected beans, rebuilt on every setAllData call; a null code is stored as an
     * empty string, so this list never holds null.
     */
    private  var selectCodeList :MutableList<String> = ArrayList()
    fun setInterface(mInterface:CitySelectListener){
        this.mCitySelectListener = mInterface
    }
    fun setAllData(list:List<SelectAreaBean>,selectArray:List<SelectAreaBean>){
        data =list
        selectCodeList.clear()
        for (bean in selectArray){
            selectCodeList.add(bean.code ?: "")
        }
        notifyDataSetChanged()
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        mContext=parent.context
        val view: View =
            LayoutInflater.from(mContext).inflate(R.layout.adapter_area_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean =data.get(position)
        // A row whose code is null never matches here, since selectCodeList holds only non-null
        // strings.
        if (selectCodeList.contains(bean.code)){
            holder.itemView.findViewById<TextView>(R.id.tvAreaName).setTextColor(ContextCompat.getColor(mContext, R.color.c1E2843))
        }else{
            holder.itemView.findViewById<TextView>(R.id.tvAreaName).setTextColor(ContextCompat.getColor(mContext, R.color.c888888))
        }
        holder.itemView.findViewById<TextView>(R.id.tvAreaName).text = bean.name
        holder.itemView.findViewById<TextView>(R.id.tvAreaName).setOnClickListener {
            mCitySelectListener.selectCity(bean)
        }
    }

    override fun getItemCount(): Int {
       return data.size
    }
}
