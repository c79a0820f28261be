// ==UserScript==
