/*
 * Lists the server's chat rooms and passes the user's login object, with the chosen room added, on
 * to the chat screen. onCreate queues an asynchronous Volley fetch and then builds the
 * RecyclerView. The success listener turns the parsed RoomList into RoomListItem rows in roomList,
 * gives that list to the inner adapter and stores the raw response as JSON in shared preferences.
 * The error listener replaces the spinner with a red message and a retry button, and the retry
 * handler restores the loading state and fetches again through the same queue. A row tap reads the
 * LOGIN_INFO extra this activity was started with, so that extra must be present.
 */
package com.privolia.fcnandroid

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.privolia.fcnandroid.common.ChatRoom
import com.privolia.fcnandroid.data.model.chat_login.ChatLoginInterface
import com.privolia.fcnandroid.data.model.chat_login.RoomListItem
import com.privolia.fcnandroid.http.GsonRequest
import com.privolia.fcnandroid.http.response.model.RoomList
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.gson.Gson

class RoomSelectActivity : AppCompatActivity() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var viewAdapter: RoomListAdapter = RoomListAdapter()
    private lateinit var recyclerView: RecyclerView
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Only fillRoomList adds to this list, and the adapter receives it by reference, so the
     * adapter reads this same list rather than a copy.
     */
    private var roomList: MutableList<RoomListItem> = mutableListOf()
    // Made on the first load, reused by retries and stopped in onDestroy.
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("LIFECYCLE", "Creating $javaClass")

        // Gather some information
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setIcon(R.mipmap.ic_launcher)
        // The request is queued before setContentView. Volley delivers its callbacks on the main
        // thread, which stays busy until onCreate returns, so the listeners' findViewById calls
        // see the inflated layout.
        loadRooms()

        // Setup view elements
        setTitle(R.string.title_room_select)
        setContentView(R.layout.activity_room_select)
        viewManager = LinearLayoutManager(this)
        viewAdapter = RoomListAdapter()
        recyclerView = findViewById<RecyclerView>(R.id.roomSelectionList).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    private fun loadRooms() {
        val api_url = "https://www.talkrooms.example/mobile_app/pub/api/v1/list_rooms"

        val roomListRequest = GsonRequest(
                api_url,
                RoomList::class.java,
                null,
                Response.Listener { success_response ->
                    // Stop the progress bars
                    val progressBar: ProgressBar = findViewById(R.id.roomSelectionProgressBar)
                    val progressText: TextView = findViewById(R.id.roomSelectionProgressText)
                    progressBar.visibility = View.GONE
                    progressText.visibility = View.GONE

                    // Add the rooms to the UI
                    fillRoomList(success_response.rooms.toList())
                    // fillRoomList has just appended the new rows, and passing roomList here calls
                    // notifyDataSetChanged, which redraws every row.
                    viewAdapter.loadRooms(roomList)

                    // Save the room list
                    val prefs = getSharedPreferences(getString(R.string.default_preference_file_key), Context.MODE_PRIVATE)
                    val gson = Gson()
                    // The whole response is stored under the saved-room-list key, not the
                    // RoomListItem rows. commit writes synchronously on the main thread.
                    val json = gson.toJson(success_response, RoomList::class.java)
                    with (prefs.edit()) {
                        putString(getString(R.string.preferenced_saved_room_list), json)
                        commit()
                    }
                },
                Response.ErrorListener {
                    error_response ->

                    firebaseAnalytics.logEvent("room_list_load_error") {
                        // A Volley error may have no message, so an empty string is logged instead
                        // of null.
                        param("message", error_response.message ?: "")
                    }

                    val progressBar: ProgressBar = findViewById(R.id.roomSelectionProgressBar)
                    progressBar.visibility = View.GONE
                    val progressText: TextView = findViewById(R.id.roomSelectionProgressText)
                    progressText.text = getString(R.string.failed_to_load_room_list)
                    progressText.setTextColor(getColor(android.R.color.holo_red_dark))
                    val retryButton: Button = findViewById(R.id.roomSelectionRetryButton)
                    retryButton.visibility = View.VISIBLE
                    // A failed load leaves roomList unchanged, so this shows whatever rows earlier
                    // loads left, which is none on a first attempt.
                    viewAdapter.loadRooms(roomList)
                })

        // The queue is created on the first call and kept, so retries add to the same queue that
        // onDestroy stops.
        val vq = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        vq.add(roomListRequest)
    }

    /**
     * It is public with a single View parameter, the shape an XML onClick handler needs. It undoes
     * what the error listener did: it shows the spinner and text, resets the text to the loading
     * message in black and hides the retry button, then fetches again.
     */
    fun onRetry(view: View) {
        firebaseAnalytics.logEvent("room_list_retry", null)
        val progressBar : ProgressBar = findViewById(R.id.roomSelectionProgressBar)
        progressBar.visibility = View.VISIBLE
        val progressText : TextView = findViewById(R.id.roomSelectionProgressText)
        progressText.text = getString(R.string.loading_room_list)
        progressText.setTextColor(getColor(android.R.color.black))
        progressText.visibility = View.VISIBLE
        val retryButton : Button = findViewById(R.id.roomSelectionRetryButton)
        retryButton.visibility = View.GONE

        // Each load reuses the activity's Volley request queue.
        loadRooms()
    }

    /**
     * Appends to roomList without clearing it. Positions count from 1 because pos is incremented
     * before use, so rooms A, B and C get positions 1, 2 and 3.
     */
    private fun fillRoomList(rooms: List<ChatRoom>) {
        var pos = 0
        for(room in rooms) {
            val roomItem = RoomListItem()
            pos++
            roomItem.position = pos
            roomItem.name = room.name
            roomItem.channel = room.channel
            roomItem.topic = room.topic
            roomItem.userCount = room.userCount
            roomList.add(roomItem)
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("LIFECYCLE", "Pausing $javaClass")
    }

    override fun onStart() {
        super.onStart()
        Log.d("LIFECYCLE", "Starting $javaClass")
    }

    override fun onStop() {
        super.onStop()
        Log.d("LIFECYCLE", "Stopping $javaClass")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatchers so that no further queued requests are processed after the
        // activity is gone.
        requestQueue?.stop()
        Log.d("LIFECYCLE", "Destroying $javaClass")
    }

    inner class RoomListAdapter(): RecyclerView.Adapter<RoomListAdapter.RoomViewHolder>() {
        /**
         * loadRooms replaces this list as a whole. getItemCount, bind and onClick all index into
         * it.
         */
        private var rooms: List<RoomListItem> = mutableListOf()

        fun loadRooms(rooms: List<RoomListItem>) {
            this.rooms = rooms
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
            val roomListItemView = LayoutInflater.from(parent.context).inflate(R.layout.room_list_item, parent, false)
            return RoomViewHolder(roomListItemView)
        }

        override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
            // The row text comes from the adapter's list at this position, while the click handler
            // reads adapterPosition at the moment of the click.
            holder.bind(position)
        }

        override fun getItemCount() = rooms.size

        @SuppressLint("SetTextI18n")
        inner class RoomViewHolder(roomListItemView: View) : RecyclerView.ViewHolder(roomListItemView), View.OnClickListener {
            private val roomButton: Button = itemView.findViewById(R.id.room_list_item)

            init {
                roomButton.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                // The cast throws if the LOGIN_INFO extra is missing or of another type, so every
                // caller must supply a ChatLoginInterface; UserLoginActivity puts a UserChatLogin
                // there.
                val cli = intent.getSerializableExtra(LOGIN_INFO) as ChatLoginInterface
                // Adds the tapped row's channel to the login object, which is then sent on to
                // ChatActivity under the same extra key.
                cli.addRoom("${rooms[adapterPosition].channel}")
                val loadChatActivity = Intent(this@RoomSelectActivity, ChatActivity::class.java).apply {
                    putExtra(LOGIN_INFO, cli)
                }
                firebaseAnalytics.logEvent("room_list_select") {
                    param("room", rooms[adapterPosition].name)
                }

                this@RoomSelectActivity.startActivity(loadChatActivity)
            }

            fun bind(position: Int) {
                // For example, name "Lobby", userCount 12 and topic "General" give "Lobby", then
                // "12 Users Online", then a blank line, then "General".
                roomButton.text = "${rooms[position].name}\n" +
                        "${rooms[position].userCount} Users Online\n\n${rooms[position].topic}"
            }
        }
    }
}
