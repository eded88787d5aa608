package com.altatix.notification

/** Shows the user the work under way and how it ended. */
interface Notifier {
    /**
     * Each begin needs exactly one of done, failed or cancelled on its Running; with NONE all
     * three do nothing.
     */
    fun begin(work: Work): Running

    /** One piece of work, ended once. */
    interface Running {
        fun done()

        fun failed(reason: String)

        fun cancelled()
    }

    companion object {
        /** Shows nothing. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Running = object : Running {
                override fun done() = Unit

                override fun failed(reason: String) = Unit

                override fun cancelled() = Unit
            }
        }
    }
}
