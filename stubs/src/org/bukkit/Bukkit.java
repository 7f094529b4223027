package org.bukkit; /** placeholder */ public final class Bukkit {}
