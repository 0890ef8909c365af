package info.garmerix.cathmessenger.fragments.dialogs.chatdialog
