package com.miretra.client.util

import java.util.Locale

object TextHelper {

    /**
     * Groups the digits by three with spaces, e.g. 1250000 gives "1 250 000".
     */
    fun toMoneyFormat(amount: Int): String = "%,d".format(Locale.US, amount).replace(',', ' ')
}
