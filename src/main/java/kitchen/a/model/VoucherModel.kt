package kitchen.a.model

import java.io.Serializable

/**
 * A voucher: amount in cents, validity (seconds; 0 = open), status (0 and 1 not redeemable, 2 redeemable).
 */
class VoucherModel : Serializable {
    var title: String? = null
    var amount: Int = 0
    var valid_before: Long = 0
    var valid_after: Long = 0
    var status: Int = 0
}
