// Stand-in for TaCZ's com.tacz.guns.api.item.attachment.AttachmentType: the attachment slots of a gun.
package com.tacz.guns.api.item.attachment;

public enum AttachmentType {
    SCOPE
}
