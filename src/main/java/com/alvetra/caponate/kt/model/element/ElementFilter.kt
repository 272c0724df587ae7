/*
 * Reads a list of filter conditions from a BinaryReader and tests them at run time. Each condition
 * is kept as the same index across three parallel lists (operand, operator, value), filled once by
 * decode during construction. passFilter evaluates every condition and returns true as soon as any
 * one of them held, so the conditions are joined by OR. A condition that throws while being
 * evaluated is logged and counts as not met.
 */
package com.alvetra.caponate.kt.model.element

import android.location.Location
import com.alvetra.caponate.kt.Util
import com.alvetra.caponate.kt.model.BinaryReader
import com.alvetra.caponate.util.location.LocManager

class ElementFilter(binaryReader: BinaryReader) {
    private var operand = mutableListOf<String>()
    private var operator = mutableListOf<OpType>()
    private var value = mutableListOf<String>()

    init {
        decode(binaryReader)
    }

    fun decode(binaryReader: BinaryReader) {
        // The count is a single byte. Zero or a negative count leaves all three lists empty, and
        // passFilter then returns false.
        val filterCount = binaryReader.readByte().toInt()
        if (filterCount > 0) {
            for (i in 0 until filterCount) {
                operand.add(binaryReader.readString())
                // fromInt uses first, so an operator code outside 0..7 throws
                // NoSuchElementException, and construction fails.
                operator.add(OpType.fromInt(binaryReader.readByte().toInt()))
                value.add(binaryReader.readString())
            }
        }
    }

    enum class OpType(val value: Int) {
        INCLUDES(0),
        EQUALS(1),
        LESS_THAN(2),
        MORE_THAN(3),
        DISTANCE(4),
        START_WITH(5),
        LESS_EQUAL_THAN(6),
        MORE_EQUAL_THAN(7);

        companion object {
            fun fromInt(value: Int) = OpType.values().first { it.value == value }
        }
    }

    /**
     * An empty list of conditions returns false. decision is never set back to false, so one
     * passing condition is enough.
     */
    fun passFilter(): Boolean {
        var decision = false
        for (i in 0 .. operand.size - 1) {
            try {
                // Both sides go through Util.getStringValueForSet before comparison. DISTANCE is
                // the exception: it reads the raw operand and value strings.
                val opA = Util.getStringValueForSet(null, operand[i])
                val opB = Util.getStringValueForSet(null, value[i])

                when (operator[i]) {
                    OpType.EQUALS -> {
                        if (opA == opB) decision = true
                    }
                    OpType.INCLUDES -> {
                        if (opA.contains(opB)) decision = true
                    }
                    OpType.LESS_THAN -> {
                        // The numeric operators parse both sides as Double. A non-numeric side
                        // throws NumberFormatException, which is caught below, and the condition
                        // fails. For example, "3" LESS_THAN "5" compares 3.0 < 5.0, so the
                        // condition passes.
                        if (opA.toDouble() < opB.toDouble()) decision = true
                    }
                    OpType.LESS_EQUAL_THAN -> {
                        if (opA.toDouble() <= opB.toDouble()) decision = true
                    }
                    OpType.MORE_THAN -> {
                        if (opA.toDouble() > opB.toDouble()) decision = true
                    }
                    OpType.MORE_EQUAL_THAN -> {
                        if (opA.toDouble() >= opB.toDouble()) decision = true
                    }
                    OpType.DISTANCE -> {
                        // For DISTANCE the operand is "lat,lng" and the value is a limit in
                        // metres, since distanceTo returns metres. For example, operand
                        // "10.0,20.0" with value "500" passes only while the device is within 500
                        // m of that point. A missing second coordinate or a null current location
                        // throws and is caught.
                        val currentLoc = LocManager.getInstance().getCurrentLocation(false)
                        val otherLoc = Location("p2")
                        otherLoc.latitude = operand[i].split(",")[0].toDouble()
                        otherLoc.longitude = operand[i].split(",")[1].toDouble()

                        val distance = currentLoc.distanceTo(otherLoc)
                        if (distance < value[i].toDouble()) decision = true
                    }
                    OpType.START_WITH -> {
                        if (opA.startsWith(opB)) decision = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return decision
    }
}
