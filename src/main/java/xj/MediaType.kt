package xj

enum class MediaType { audio, video }
