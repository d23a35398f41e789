/*
 * Backs an AdapterView with employee entries, each showing a name and a card registration state.
 * setEmployees replaces the whole list and notifies observers. getView reuses a recycled row when
 * one is given and caches a ViewHolder in the row's tag, so each row looks up its child views only
 * once. The row's register button reports its tap to the parent as an ordinary item click.
 */
package jp.dralenix.arrow.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import jp.dralenix.arrow.R
import jp.dralenix.arrow.server.internal.ServerAPI

class EmployeeAdapter(context: Context) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)

    private val items = mutableListOf<ServerAPI.RegistrationEmployeeData>()

    fun setEmployees(employees: Array<ServerAPI.RegistrationEmployeeData>) {
        items.clear()
        items.addAll(employees)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): ServerAPI.RegistrationEmployeeData = items[position]

    /**
     * The id is only the position, so it does not stay with an employee across setEmployees calls.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = items.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: layoutInflater.inflate(R.layout.listrow_employee, parent, false)

        (view.tag as? ViewHolder ?: ViewHolder(view).also { view.tag = it })
                .setItem(getItem(position)) {
                    (parent as? AdapterView<*>)?.performItemClick(view, position, getItemId(position))
                }

        return view
    }

    private class ViewHolder(view: View) {
        val textViewName: TextView = view.findViewById(R.id.textview_name)
        val textViewRegisterState: TextView = view.findViewById(R.id.textview_register_state)
        val buttonRegister: ImageButton = view.findViewById(R.id.button_register)

        fun setItem(item: ServerAPI.RegistrationEmployeeData, onItemClick: () -> Unit) {
            textViewName.text = item.employee_name
            textViewRegisterState.setText(if (item.card) {
                R.string.card_registered
            } else {
                R.string.card_unregistered
            })
            buttonRegister.setImageResource(if (item.card) {
                R.drawable.button_registered
            } else {
                R.drawable.button_unregistered
            })

            // Set on every bind, replacing the previous listener, so a recycled row reports its
            // current position. The tap does nothing when the parent is not an AdapterView.
            buttonRegister.setOnClickListener { onItemClick() }
        }
    }
}
