/*
 * Shows the playback screen for one book. It binds to PlayerService and attaches that service's
 * player to the player view once the connection arrives. It fills the title, author and cover from
 * the launching intent's extras and logs a Play event. A one-shot Firebase read of the user's
 * library entry sets removeFromLibrary and the add button's icon, and each tap on that button
 * flips both and calls MUser to add or remove the book. The other buttons open TextActivity with
 * the book's body and id, or a chooser that shares the store link.
 */
package com.evrovia.evrovia

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.beraldo.playerlib.PlayerService
import com.flurry.android.FlurryAgent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_player.*
import org.jetbrains.anko.AnkoLogger

class PlayerActivity : AppCompatActivity(), AnkoLogger{
    /**
     * Tracks whether the book is in the user's library; it starts false and is set by the lookup
     * started further down, so a tap made before that lookup answers is treated as an add.
     */
    var removeFromLibrary=false
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Attach the service's player to the on-screen player view
            if (service is PlayerService.PlayerServiceBinder) {
                player_view.player = service.getPlayerHolderInstance().getAudioFocusPlayer()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        player_view.useController = true
        // With the lines around it, this keeps the controls on screen, because a non-positive
        // timeout stops them from auto-hiding and touches do not hide them.
        player_view.controllerShowTimeoutMs = -1
        player_view.showController()
        player_view.controllerHideOnTouch = false
        val serviceIntent = Intent(this, PlayerService::class.java)
        serviceIntent.putExtra("audio", intent.getStringExtra("audio"))
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later, so
        // player_view has no player until then.
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
        bookBtn.setOnClickListener {
            val textIntent = Intent(this,TextActivity::class.java)
            textIntent.putExtra("body",intent.getStringExtra("body"))
            textIntent.putExtra("bookId",intent.getStringExtra("bookId"))
            textIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // CLEAR_TOP closes any screens stacked above an existing TextActivity instead of
            // piling up new copies.
            textIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(textIntent) }
        // The activity must be started with a "bookId" extra; without it this line throws.
        val bookId=intent.getStringExtra("bookId")!!
        val flurryMap= HashMap<String,String>()
        flurryMap.put("bookId",bookId)
        flurryMap.put("userId", MUser.getUserId())
        FlurryAgent.logEvent("Play",flurryMap)
        val title=intent.getStringExtra("title")
        val authorName=intent.getStringExtra("author")
        val imageUrl=intent.getStringExtra("image")
        title1.text=title
        author.text=authorName
        // Picasso loads the cover in the background and fills bookImage when the image arrives.
        Picasso.get().load(imageUrl).into(bookImage)

        shareBtn.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Check out")
                // The shared text is always the app's store link, whatever book is open.
                putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.evrovia.evrovia&hl=en_US")
            }

            val shareIntent = Intent.createChooser(sendIntent, "Share App Link Via :")
            startActivity(shareIntent)
        }

        val database = FirebaseDatabase.getInstance()
        // The node library/<userId>/<bookId> exists only while that book is in the user's library.
        val libRef = database.reference.child("library").child(MUser.getUserId()).child(intent.getStringExtra("bookId")!!)
        // This reads once and does not keep listening, so later changes to the library do not
        // update the icon.
        libRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    removeFromLibrary=true
                    addBtn.setImageResource(R.drawable.icon_removelib)
                }else{
                    removeFromLibrary=false
                    addBtn.setImageResource(R.drawable.icon_addtolib)
                }
            }
        })
        // The icon and toast change right away, without waiting for the MUser call to finish.
        addBtn.setOnClickListener{
            if (removeFromLibrary){
                addBtn.setImageResource(R.drawable.icon_addtolib)
                MUser.removeFromLibrary(bookId)
                Toast.makeText(applicationContext,"Removed from library.", Toast.LENGTH_SHORT).show()

            }else{
                addBtn.setImageResource(R.drawable.icon_removelib)
                // A book added from here gets an empty subtitle and description and zero for
                // upload date and star count, and it needs title and image extras or this throws.
                MUser.addToLibrary(Book(bookId,title!!,imageUrl!!,"",authorName,"",0,0))
                Toast.makeText(applicationContext,"Successfully added to library.", Toast.LENGTH_SHORT).show()
            }
            // Flipping after each branch keeps the flag matched to the icon just set.
            removeFromLibrary=!removeFromLibrary
        }
    }

    // Releases the binding made in onCreate; a new screen binds again.
    override fun onDestroy() {
        super.onDestroy()
        unbindService(connection)
    }
}
