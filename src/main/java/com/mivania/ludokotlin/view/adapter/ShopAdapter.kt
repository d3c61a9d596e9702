/*
 * Lists purchasable products in a RecyclerView with two header rows: position 0 heads the coin
 * packs and position numCoinItems + 1 heads the gem packs. The products list is read as coins
 * first, then gems. Row positions are mapped back to product indexes by skipping the headers
 * before them. Icons come from two fixed drawable arrays. The buy button hands the row's pack and
 * the tracker's topmost activity to IAPHelper.
 */
package com.mivania.ludokotlin.view.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivania.ludokotlin.R
import com.mivania.ludokotlin.model.HAActivityTracker
import com.mivania.ludokotlin.model.IAPHelper
import com.mivania.ludokotlin.model.MyUtils.MyApplication
import com.mivania.ludokotlin.model.MyUtils.ShopItemType
import com.mivania.ludokotlin.model.ShopProducts

class ShopAdapter(val context: Context): RecyclerView.Adapter<ShopAdapter.ViewHolder>() {
    val VIEW_TYPE_HEADER: Int = 1
    val VIEW_TYPE_SHOP_ITEM: Int = 2


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == VIEW_TYPE_HEADER) {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.header_shop_item, parent, false))
        }
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.shop_item, parent, false))
    }

    override fun getItemViewType(position: Int): Int {
        // With numCoinItems 6, positions 0 and 7 are headers; the same test is repeated in
        // onBindViewHolder.
        if (position == ShopProducts.numCoinItems + 1 || position == 0) {
            return VIEW_TYPE_HEADER
        }
        return VIEW_TYPE_SHOP_ITEM
    }


    override fun getItemCount(): Int {
        // With 6 coin and 6 gem products this gives 14 rows.
        return ShopProducts.products.size + 2 // one extra for coins header and one for gems' header
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position == ShopProducts.numCoinItems + 1 || position == 0) {
            holder.view.findViewById<TextView>(R.id.title).text =
             if (position == 0) context.getString(R.string.coins) else context.getString(R.string.gems)
        } else {
            // Subtracts the headers above the row: with numCoinItems 6, positions 1 to 6 map to
            // indexes 0 to 5 and position 8 maps to index 6.
            val i = if (position <= ShopProducts.numCoinItems) position - 1 else position - 2

            val item = ShopProducts.products[i]
            val pack = ShopProducts.products[i].pack
            val imageResId = getImageNameForShopItem(i)
            holder.view.findViewById<ImageView>(R.id.coins).setImageResource(imageResId)
            holder.view.findViewById<TextView>(R.id.numText).text = ShopProducts.products[i].value.toString()
            // The extra value gets a percent sign before it goes into the format string, so 20
            // becomes "20%".
            holder.view.findViewById<TextView>(R.id.extra).text = context.getString(R.string.extra, ShopProducts.products[i].extra.toString() + "%")
            // INVISIBLE rather than GONE keeps the row layout the same whether or not a bonus is
            // shown.
            holder.view.findViewById<TextView>(R.id.extra).visibility = if (ShopProducts.products[i].extra == 0) View.INVISIBLE else View.VISIBLE
            holder.view.findViewById<Button>(R.id.buy_button).text = "$" + ShopProducts.products[i].price.toString()

            // A new listener is set on every bind, replacing the one from the holder's previous
            // row, and it captures this row's pack.
            holder.view.findViewById<Button>(R.id.buy_button).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    Log.i("ShopDialog", "buying item at " + item)
                    val iapHelper = IAPHelper.getInstance(MyApplication())
                    iapHelper.purchaseItem(pack, HAActivityTracker.sharedInstance.topMostActivity)
                }

            })
        }
    }

    /**
     * Takes a product index, not a row position. Coin indexes use the first array directly, and
     * gem indexes are shifted by numCoinItems: with 6 coin items, index 7 gives gem3. Each array
     * holds six drawables.
     */
    fun getImageNameForShopItem(at: Int): Int {
        // at will be the index of shop item
        val shopType: ShopItemType = if (at < ShopProducts.numCoinItems) ShopItemType.Coins else ShopItemType.Gems
        if (shopType == ShopItemType.Coins) {
            var images = arrayOf(
                R.drawable.coins_pack1,
                R.drawable.coins_pack2,
                R.drawable.coins_pack3,
                R.drawable.coins_pack4,
                R.drawable.coins_pack5,
                R.drawable.coins_pack6
            )

            return images[at]
        } else {
            var images = arrayOf(
                R.drawable.gem2,
                R.drawable.gem3,
                R.drawable.gem4,
                R.drawable.gem5,
                R.drawable.gem6,
                R.drawable.gem7
            );
            return images[at - ShopProducts.numCoinItems];
        }
    }

    /**
     * Holds no cached views; onBindViewHolder looks up each child with findViewById on every bind.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    }
}
