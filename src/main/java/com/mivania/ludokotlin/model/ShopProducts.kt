/*
 * Keeps the shop catalogue in a companion object. It starts as six coin packs followed by six gem
 * packs, and setProductsFromServer swaps in a list built from server maps. numCoinItems reads
 * whichever list is current, so its count changes once server products load.
 */
package com.mivania.ludokotlin.model

import com.mivania.ludokotlin.model.MyUtils.ShopItemType

class ShopProducts {
    companion object {

        val test = ShopItem("com.mivania.ludoclash.coin1", price = 0.99, type = ShopItemType.Coins, coins = 10000, gems = 0, extra = 0)
        val x = arrayOf(test, test)
        /**
         * Coins and gems are private, so callers see them only through products.
         */
        private val coins =
                 arrayOf(ShopItem("com.mivania.ludoclash.coin1", price = 0.99, type = ShopItemType.Coins, coins = 10000, gems = 0, extra = 0),
                        ShopItem("com.mivania.ludoclash.coin2", price = 2.99, type = ShopItemType.Coins, coins = 40000, gems = 0, extra = 30),
                        ShopItem("com.mivania.ludoclash.coin3", price = 4.99, type = ShopItemType.Coins, coins = 70000, gems = 0, extra = 40),
                        ShopItem("com.mivania.ludoclash.coin4", price = 9.99, type = ShopItemType.Coins, coins = 160000, gems = 0, extra = 60),
                        ShopItem("com.mivania.ludoclash.coin5", price = 19.99, type = ShopItemType.Coins, coins = 350000, gems = 0, extra = 75),
                        ShopItem("com.mivania.ludoclash.coin6", price = 49.99, type = ShopItemType.Coins, coins = 1000000, gems = 0, extra = 100))

        private val gems =
                 arrayOf (ShopItem("com.mivania.ludoclash.gem1", price = 0.99, type = ShopItemType.Gems, coins = 0, gems = 1000, extra = 0),
                        ShopItem("com.mivania.ludoclash.gem2", price = 2.99, type = ShopItemType.Gems, coins = 0, gems = 4000, extra = 30),
                        ShopItem("com.mivania.ludoclash.gem3", price = 4.99, type = ShopItemType.Gems, coins = 0, gems = 7000, extra = 40),
                        ShopItem("com.mivania.ludoclash.gem4", price = 9.99, type = ShopItemType.Gems, coins = 0, gems = 16000, extra = 60),
                        ShopItem("com.mivania.ludoclash.gem5", price = 19.99, type = ShopItemType.Gems, coins = 0, gems = 35000, extra = 75),
                        ShopItem("com.mivania.ludoclash.gem6", price = 49.99, type = ShopItemType.Gems, coins = 0, gems = 100000, extra = 100))

        /**
         * Concatenation puts coin packs at indexes 0-5 and gem packs at 6-11.
         */
        var products = coins + gems

        /**
         * Recounted on each read: an item counts when its coins are above zero, so the defaults
         * give 6.
         */
        val numCoinItems: Int
            get() {
                var num = 0
                for (item in products) {
                    if (item.coins > 0) {
                        num++
                    }
                }
                return num
            }

        /**
         * Converts every map before assigning, so a missing key, wrong type or unknown type code
         * throws and leaves the old products in place.
         */
        fun setProductsFromServer(serverProducts: List<HashMap<String, Any>>) {
            val newProducts: MutableList<ShopItem>  = mutableListOf()
            for (item in serverProducts) {

                val pack = item["pack"] as String
                // The cast expects a Double, so an integer price fails here.
                val price = item["price"] as Double
                val type = ShopItemType.fromRaw(item["type"] as Int)!!
                val coins = item["coins"] as Int
                val gems = item["gems"] as Int
                val extra = item["extra"] as Int

                newProducts.add(ShopItem(pack, price, type, coins, gems, extra))
            }
            // Replaces rather than merges: packs absent from the server list vanish, and an empty
            // list empties the shop.
            products = newProducts.toTypedArray()
        }



    }
}
