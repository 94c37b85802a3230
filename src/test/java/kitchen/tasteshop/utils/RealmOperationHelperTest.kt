package kitchen.tasteshop.utils

import io.realm.Realm
import io.realm.RealmObject
import kitchen.a.realm.DeviceModelRealm
import org.junit.Assert.assertEquals
import org.junit.Test

class RealmOperationHelperTest {
    private fun device(address: String, type: Int, time: Long) = DeviceModelRealm().apply { this.address = address; deviceType = type; connTime = time }
    private fun addresses(list: List<RealmObject>) = list.map { (it as DeviceModelRealm).address }

    @Test
    fun devicesComeSortedAsDetachedCopiesAndAreReplacedOrRemovedByAddress() {
        Realm.init(null)
        val h = RealmOperationHelper.getInstance(Realm.getDefaultInstance())
        val cls = DeviceModelRealm::class.java
        listOf(device("ware", 1, 3), device("old", 0, 1), device("new", 0, 2)).forEach { h.addOrUpdate(it) }
        assertEquals(listOf("old", "new", "ware"), addresses(h.queryAllByAscending(cls, "deviceType")))
        assertEquals(listOf("ware", "new", "old"), addresses(h.queryAllByDescending(cls, "connTime")))

        val copy = h.queryByFieldAll(cls, "address", "old").single() as DeviceModelRealm
        copy.serial_num = "SN0001"
        assertEquals("", (h.queryByFieldAll(cls, "address", "old")[0] as DeviceModelRealm).serial_num)
        h.addOrUpdate(copy)
        assertEquals("SN0001", (h.queryByFieldAll(cls, "address", "old")[0] as DeviceModelRealm).serial_num)
        assertEquals(3, h.queryAll(cls).size)

        h.deleteByField(cls, "address", "old")
        assertEquals(listOf("ware", "new"), addresses(h.queryAll(cls)))
    }
}
