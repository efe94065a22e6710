/*
 * Shows chat messages in a RecyclerView, choosing a received or sent layout from each message's
 * type, which also serves as the view type. Binding sets the text and sizes a top separator from
 * the message's margin in dp. It also shows a status icon for sent messages and picks a left or
 * right, rounded or plain bubble background. addMessage and addMessages append to the shared list
 * and notify only the inserted range. While binding, each message's position is written back onto
 * the message and into an id-to-position map.
 */
package com.bellerex.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellerex.R;
import com.bellerex.helpers.BitmapHelper;
import com.bellerex.models.ChatMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    /**
     * These constants must equal the values ChatMessage.getType returns, since getItemViewType
     * passes that type through and both onCreateViewHolder and checkMessageBackground switch on
     * it.
     */
    private static final int VIEW_TYPE_RECEIVED = 1;
    private static final int VIEW_TYPE_SENT = 2;

    private List<ChatMessage> mMessages;
    private Context mContext;
    /**
     * Filled only as rows are bound, so messages never shown have no entry; binding the same id
     * again overwrites its position.
     */
    private HashMap<String, Integer> mMessageIdAndPosMap = new HashMap<>();

    public MessageAdapter(Context context, List<ChatMessage> messages) {
        mContext = context;
        mMessages = messages;
    }

    public List<ChatMessage> getMessages() {
        return mMessages;
    }

    /**
     * Linear scan comparing ids case-insensitively and skipping messages with a null id. It
     * returns the first match, or null when there is none or the list is null or empty.
     */
    public ChatMessage getMessageById(String messageID) {
        if (mMessages != null && !mMessages.isEmpty()) {
            for (ChatMessage chatMessage : mMessages) {
                if (chatMessage.getMessageID() != null && chatMessage.getMessageID().equalsIgnoreCase(messageID)) {
                    return chatMessage;
                }
            }
        }
        return null;
    }

    public void addMessage(ChatMessage chatMessage) {
        // The size is read before adding, so it equals the new item's index; with 5 messages the
        // new one is inserted at 5.
        final int position = mMessages.size();
        mMessages.add(chatMessage);
        notifyItemInserted(position);
    }

    public void addMessages(List<ChatMessage> chatEvents) {
        // With 5 existing messages and 3 new ones, rows 5 to 7 are reported as inserted.
        final int positionStart = mMessages.size();
        final int messagesSize = chatEvents.size();
        mMessages.addAll(chatEvents);
        notifyItemRangeInserted(positionStart, messagesSize);
    }

    @Override
    public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = -1;
        switch (viewType) {
            case VIEW_TYPE_RECEIVED:
                layout = R.layout.layout_chat_message_received;
                break;
            case VIEW_TYPE_SENT:
                layout = R.layout.layout_chat_message_sent;
                break;
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageAdapter.ViewHolder viewHolder, int position) {
        populateMessage(viewHolder, position);
    }

    private void populateMessage(MessageAdapter.ViewHolder viewHolder, int position) {
        // Runs on every bind, so a recycled holder's position is refreshed on both the message and
        // the map.
        ChatMessage chatMessage = mMessages.get(position);
        chatMessage.setPosition(position);
        if (chatMessage.getMessageID() != null) {
            mMessageIdAndPosMap.put(chatMessage.getMessageID(), position);
        }
        // The separator's height is the message's top margin converted from dp to pixels. The rule
        // pins it to the top of the RelativeLayout.
        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, BitmapHelper.dpToPx(mContext, chatMessage.getMarginTop()));
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewHolder.mSeperatorView.setLayoutParams(separatorParams);
        viewHolder.setMessage(chatMessage.getMessage());
        // The status is set before the background, and both depend on the message type.
        checkMessageStatus(viewHolder, chatMessage);
        checkMessageBackground(viewHolder, chatMessage);
    }

    private void checkMessageBackground(MessageAdapter.ViewHolder viewHolder, ChatMessage chatMessage) {
        int messageType = chatMessage.getType();
        String messageShape = chatMessage.getBgShape();
        switch (messageType) {
            case VIEW_TYPE_RECEIVED:
                // The shape is compared case-insensitively with "rounded"; any other value gets
                // the plain bubble.
                if (messageShape.equalsIgnoreCase("rounded")) {
                    viewHolder.mParentContainer.setBackground(ContextCompat.getDrawable(mContext, R.drawable.chat_item_bg_left_curved));
                } else {
                    viewHolder.mParentContainer.setBackground(ContextCompat.getDrawable(mContext, R.drawable.chat_item_bg_left));
                }
                break;
            case VIEW_TYPE_SENT:
                if (messageShape.equalsIgnoreCase("rounded")) {
                    viewHolder.mParentContainer.setBackground(ContextCompat.getDrawable(mContext, R.drawable.chat_item_bg_right_curved));
                } else {
                    viewHolder.mParentContainer.setBackground(ContextCompat.getDrawable(mContext, R.drawable.chat_item_bg_right));
                }
                break;
        }
    }

    private void checkMessageStatus(MessageAdapter.ViewHolder viewHolder, ChatMessage chatMessage) {
        // Received messages and sent messages without a status get no icon change.
        if (chatMessage.getType() == VIEW_TYPE_SENT && chatMessage.getStatus() != null) {
            int statusIconID = 0;
            switch (chatMessage.getStatus()) {
                case "received on server":
                    statusIconID = R.drawable.ic_receive_on_server;
                    break;
                case "delivered":
                    statusIconID = R.drawable.ic_delivered;
                    break;
                case "read":
                    statusIconID = R.drawable.ic_read;
                    break;
            }

            // A status outside the three known values leaves the image view as it was.
            if (statusIconID != 0) {
                viewHolder.mStatusImage.setImageResource(statusIconID);
            }
        }
    }


    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        final ChatMessage chatEvent = mMessages.get(position);
        return chatEvent.getType();
    }

    /**
     * Looks up the bubble container, text, separator and status icon once per inflated row, so
     * binding reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mMessageView;
        private View mSeperatorView;
        private LinearLayout mParentContainer;
        private ImageView mStatusImage;

        public ViewHolder(View itemView) {
            super(itemView);

            mParentContainer = (LinearLayout) itemView.findViewById(R.id.parentContainer);
            mMessageView = (TextView) itemView.findViewById(R.id.message);
            mSeperatorView = itemView.findViewById(R.id.seperatorView);
            mStatusImage = (ImageView) itemView.findViewById(R.id.ivMessageStatus);
        }

        public void setMessage(String message) {
            // If the layout has no message view, the text is skipped instead of throwing.
            if (mMessageView != null) {
                mMessageView.setText(message);
            }
        }
    }
}
