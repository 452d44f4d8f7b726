package pl.garvefen.tester.core

/** Każdy wynik jest trzystanowy. */
enum class Finding { PASS, PROBLEM, UNKNOWN }
