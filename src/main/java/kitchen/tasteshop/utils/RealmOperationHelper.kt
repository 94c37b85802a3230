/*
 * Wraps one shared Realm handle in a single helper that inserts, deletes, queries and updates
 * RealmObject rows by class and by field value. Every method reads the companion's mRealm, which
 * getInstance sets when given a non-null Realm, so a Realm must be supplied before the first call
 * or the !! throws. Synchronous writes run in executeTransaction on the caller's thread, while the
 * async variants return at once. Most list queries detach rows with copyFromRealm, but findFirst
 * and async queries return live, managed objects. Updates find rows with a query, then call a
 * method named after the field through reflection inside a transaction.
 */
package kitchen.tasteshop.utils

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import kitchen.a.realm.StepResourceModelRealm
import java.lang.reflect.InvocationTargetException

/**
 * 描述：Realm 封装类（单例模式，可批量增加，删除，查询）
 */
class RealmOperationHelper {
    companion object SingletonHolder {

        /**
         * Shared by the one instance and by every method, and null until a non-null Realm is
         * given.
         */
        var mRealm : Realm? = null
        /**
         * Built once when the companion initialises, while mRealm is still null, so the
         * constructor stores null and a later getInstance must set the real Realm.
         */
        val INSTANCE : RealmOperationHelper = RealmOperationHelper(mRealm)

        /**
         * A null argument keeps the previously stored Realm, and every call returns the same
         * INSTANCE.
         */
        fun getInstance(realm: Realm?) : RealmOperationHelper{
            if (realm != null) {
                mRealm = realm
            }
            return INSTANCE
        }
    }

    /**
     * Writes the shared companion field, so constructing any instance replaces the Realm used by
     * all instances.
     */
    constructor(realm: Realm?) {
        mRealm = realm
    }

    /**
     *添加
     */
    fun add(bean: RealmObject){
        // copyToRealm inserts a new row and fails if a row with the same primary key already
        // exists.
        mRealm!!.executeTransaction(object :Realm.Transaction{
            override fun execute(realm: Realm) {
                realm.copyToRealm(bean)
            }

        })
    }

    /**
     *添加或者更新
     */
    fun addOrUpdate(bean: RealmObject){
        mRealm!!.executeTransaction(object :Realm.Transaction{
            override fun execute(realm: Realm) {
                // copyToRealmOrUpdate replaces the existing row that has the same primary key, so
                // the class needs a primary key.
                realm.copyToRealmOrUpdate(bean)
            }

        })
    }

    /**
     *添加List
     */
    fun add(beans: List<RealmObject>){
        mRealm!!.executeTransaction(object :Realm.Transaction{
            override fun execute(realm: Realm) {
                realm.copyToRealm(beans)
            }
        })
    }

    /**
     *异步直接添加List
     */
    fun addAsync(beans: List<RealmObject>){
        // Runs later on a background thread with its own Realm. No success or error callback is
        // given, so the caller is not told when the write finishes or fails.
        mRealm!!.executeTransactionAsync(object :Realm.Transaction{
            override fun execute(realm: Realm) {
                realm.copyToRealm(beans)
            }
        })
    }

    /**
     * 清除所有数据
     */
    fun deleteAll(clazz: Class<out RealmObject>){
        // The query runs on mRealm's thread before the transaction, and the live results are then
        // deleted inside it. On empty results nothing is deleted.
        val results = mRealm!!.where(clazz).findAll()
        mRealm!!.executeTransaction(object :Realm.Transaction{
            override fun execute(realm: Realm) {
                results.deleteAllFromRealm()
            }
        })
    }
    /**
     * 异步清除所有数据
     */
    fun deleteAllAsync(clazz: Class<out RealmObject>){
        mRealm!!.executeTransactionAsync(object :Realm.Transaction{
            override  fun execute(realm: Realm) {
                // The query runs on the transaction's own Realm, on the thread that runs it.
                realm.where(clazz).findAll().deleteAllFromRealm()
            }
        })
    }
    /**
     * 清除第一条数据
     */
    fun deleteFirst(clazz: Class<out RealmObject>){
        val results = mRealm!!.where(clazz).findAll()
        mRealm!!.executeTransaction(object :Realm.Transaction{
            override  fun execute(realm: Realm) {
                // Removes whichever row comes first in Realm's unsorted order, and does nothing
                // when the class has no rows.
                results.deleteFirstFromRealm()
            }
        })
    }

    /**
     * 清除最后一条数据
     */
    fun deleteLast(clazz: Class<out RealmObject>){
        val results = mRealm!!.where(clazz).findAll()
        mRealm!!.executeTransaction(object :Realm.Transaction{
            override  fun execute(realm: Realm) {
                results.deleteLastFromRealm()
            }
        })
    }

    /**
     * 清除指定位置的数据
     */
    fun deleteElement(clazz: Class<out RealmObject>,position: Int){
        val results = mRealm!!.where(clazz).findAll()
        mRealm!!.executeTransaction(object :Realm.Transaction{
            override  fun execute(realm: Realm) {
                // The position must lie in 0 until the number of rows; for example, with 3 rows
                // only 0, 1 and 2 are valid.
                results.deleteFromRealm(position)
            }
        })
    }

    /**
     * 清除某个内容的字段数据(String)
     */
    fun deleteByField(clazz: Class<out RealmObject>, fieldName :String, value :String){
        // Deletes every row whose field equals the value. The field must exist on clazz and hold a
        // String, or the query throws.
        val results = mRealm!!.where(clazz).equalTo(fieldName, value).findAll()
        mRealm!!.executeTransaction(object :Realm.Transaction{
            override  fun execute(realm: Realm) {
                results.deleteAllFromRealm()
            }
        })
    }

    /**
     * 清除某个内容的字段数据(Int)
     */
    fun deleteByField(clazz: Class<out RealmObject>, fieldName :String, value :Int){
        val results = mRealm!!.where(clazz).equalTo(fieldName, value).findAll()
        mRealm!!.executeTransaction(object :Realm.Transaction{
            override  fun execute(realm: Realm) {
                results.deleteAllFromRealm()
            }
        })
    }

    /**
     * 查询所有数据
     */
    fun queryAll(clazz: Class<out RealmObject>):MutableList<RealmObject>{
        // The copies are detached, so changing them does not write back, and they stay readable
        // after the Realm is closed.
        val list = mRealm!!.copyFromRealm(mRealm!!.where(clazz).findAll())
        return list
    }

    /**
     * 异步查询所有数据
     */
    fun queryAllAsync(clazz: Class<out RealmObject>):RealmResults<out RealmObject>{
        // Returns at once with results that are not yet loaded. They fill in later on a thread
        // with a Looper, so check isLoaded or add a listener before reading.
        val list = mRealm!!.where(clazz).findAllAsync()
        return list
    }

    /**
     * 查询所有数据(根据字段)(升序):
     * fieldName:字段名称
     */
    fun queryAllByAscending(clazz: Class<out RealmObject>,fieldName :String):MutableList<RealmObject>{
        // Sorts the live results by fieldName, for example values 3, 1, 2 become 1, 2, 3, and then
        // detaches them in that order.
        val list:RealmResults<out RealmObject> = mRealm!!.where(clazz).findAll().sort(fieldName,Sort.ASCENDING)
        return mRealm!!.copyFromRealm(list)
    }

    /**
     * 查询所有数据(根据字段)(降序):
     * fieldName：字段名称
     */
    fun queryAllByDescending(clazz: Class<out RealmObject>,fieldName :String):MutableList<RealmObject>{
        val list:RealmResults<out RealmObject> = mRealm!!.where(clazz).findAll().sort(fieldName,Sort.DESCENDING)
        return mRealm!!.copyFromRealm(list)
    }

    /**
     * 查询第一条数据（根据某个内容)(string)
     */
    @Throws(NoSuchFieldException::class)
    fun queryByFieldFirst(clazz: Class<out RealmObject>,fieldName :String,value: String):RealmObject?{
        // Returns a managed object tied to mRealm's thread, or null when no row matches.
        val result = mRealm!!.where(clazz).equalTo(fieldName, value).findFirst()
        return result
    }

    /**
     * 根据某个内容查询
     */
    @Throws(NoSuchFieldException::class)
    fun queryByFieldAll(clazz: Class<out RealmObject>,fieldName :String,value: String):MutableList<RealmObject>{
        val result = mRealm!!.copyFromRealm(mRealm!!.where(clazz).equalTo(fieldName, value).findAll())
        return result
    }

    /**
     * 异步根据某个内容查询
     */
    @Throws(NoSuchFieldException::class)
    fun queryByFieldAllAsync(clazz: Class<out RealmObject>,fieldName :String,value: String):RealmResults<out RealmObject>{
        val result = mRealm!!.where(clazz).equalTo(fieldName, value).findAllAsync()
        return result
    }

    /**
     * 查询第一条数据（根据某个内容)(Int)
     */
    @Throws(NoSuchFieldException::class)
    fun queryByFieldFirst(clazz: Class<out RealmObject>,fieldName :String,value: Int):RealmObject?{
        val result = mRealm!!.where(clazz).equalTo(fieldName, value).findFirst()
        return result
    }

    /**
     * 根据某个内容查询
     */
    @Throws(NoSuchFieldException::class)
    fun queryByFieldAll(clazz: Class<out RealmObject>,fieldName :String,value: Int):MutableList<RealmObject>{
        val result = mRealm!!.copyFromRealm(mRealm!!.where(clazz).equalTo(fieldName, value).findAll())
        return result
    }

    /**
     * 异步根据某个内容查询
     */
    @Throws(NoSuchFieldException::class)
    fun queryByFieldAllAsync(clazz: Class<out RealmObject>,fieldName :String,value: Int):RealmResults<out RealmObject>{
        val result = mRealm!!.where(clazz).equalTo(fieldName, value).findAllAsync()
        return result
    }

    /**
     * 更改某一条数据的指定字段值(String)
     * fieldName:字段名称
     * oldValue：旧字段值 newValue新字段值
     */
    @Throws(NoSuchMethodException::class, InvocationTargetException::class, IllegalAccessException::class)
    fun updateFirstByField(clazz: Class<out RealmObject>,fieldName :String,oldValue:String, newValue:String){
        val item = mRealm!!.where(clazz).equalTo(fieldName, oldValue).findFirst()
        // A failure inside cancels the transaction and is passed on.
        mRealm!!.executeTransaction {
            // The method looked up is named exactly fieldName and takes one String, so fieldName
            // must name both the queried field and a public method on clazz. If nothing matched,
            // item is null and invoke throws, which cancels the transaction.
            val method = clazz.getMethod(fieldName,String::class.java)
            method.invoke(item,newValue)
        }
    }

    /**
     * 更改某一条数据的指定字段值(Int)
     * fieldName:字段名称
     * oldValue：旧字段值 newValue新字段值
     */
    @Throws(NoSuchMethodException::class, InvocationTargetException::class, IllegalAccessException::class)
    fun updateFirstByField(clazz: Class<out RealmObject>,fieldName :String,oldValue:Int, newValue:Int){
        val item = mRealm!!.where(clazz).equalTo(fieldName, oldValue).findFirst()
        mRealm!!.executeTransaction {
            // Int::class.java is the primitive int, so the method must take an int parameter
            // rather than an Integer.
            val method = clazz.getMethod(fieldName,Int::class.java)
            method.invoke(item,newValue)
        }
    }

    /**
     * 更改所有的指定字段(String)
     *fieldName:字段名称
     *oldValue：旧字段值 newValue新字段值
     */
    @Throws(NoSuchMethodException::class, InvocationTargetException::class, IllegalAccessException::class)
    fun updateAllByField(clazz: Class<out RealmObject>,fieldName :String,oldValue:String, newValue:String){
       val list =  mRealm!!.where(clazz).equalTo(fieldName, oldValue).findAll()
        mRealm!!.executeTransaction {
            val method = clazz.getMethod(fieldName,String::class.java)
            // All matches are changed within one transaction and committed together. The iterator
            // keeps every match, also those that no longer match once changed.
            for (item in list){
                method.invoke(item,newValue)
            }
        }
    }

    /**
     * 更改所有匹配数据的 selected 值(Int)
     *fieldName:查询字段名称
     *oldValue：旧字段值 newValue新 selected 值
     */
    @Throws(NoSuchMethodException::class, InvocationTargetException::class, IllegalAccessException::class)
    fun updateAllByField(clazz: Class<out RealmObject>,fieldName :String,oldValue:Int, newValue:Int){
       // The rows are used as StepResourceModelRealm, so setSelected is what changes, and
       // fieldName only chooses which rows are matched.
       val list =  mRealm!!.where(clazz).equalTo(fieldName, oldValue).findAll() as RealmResults<StepResourceModelRealm>
        // Every setSelected call between begin and commit is committed together as one write.
        mRealm!!.beginTransaction()
        for (item in list){
            item?.setSelected(newValue)
        }
        mRealm!!.commitTransaction()
    }
}
