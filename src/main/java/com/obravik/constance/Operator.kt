package com.obravik.constance

/** The calculator's operators: cộng (+), trừ (−), nhân (×) and chia (÷). */
enum class Operator {
    CONG, TRU, NHAN, CHIA
}
