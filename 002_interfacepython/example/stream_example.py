#!/usr/bin/env python3
"""Implements StreamPythonInterface over a Python file object and reads through it into a
PythonByteList. Run with Debian's python3-jpype after building the module (see README)."""
import os
import tempfile

import jpype
from jpype import JImplements, JOverride

here = os.path.dirname(os.path.abspath(__file__))
jpype.startJVM(classpath=[os.path.join(here, "..", "target", "classes"),
                          "/usr/share/java/org.jpype.jar"])

PKG = "fr.garrador.drb.impl.interface_python."
StreamPythonInterface = jpype.JClass(PKG + "StreamPythonInterface")
PythonByteList = jpype.JClass(PKG + "PythonByteList")
JByteArray = jpype.JArray(jpype.JByte)


@JImplements(StreamPythonInterface)
class FileStream:
    def __init__(self, f):
        self.f = f

    @JOverride
    def reset(self):
        self.f.seek(0)

    @JOverride
    def skip(self, count):
        self.f.seek(count, os.SEEK_CUR)
        return count

    @JOverride
    def read(self):
        b = self.f.read(1)
        return b[0] if b else -1

    @JOverride
    def readByte(self):
        return self.read()

    @JOverride
    def readBuffer(self, b, size):
        data = self.f.read(size)
        if not data:
            return -1
        b.append_elements(JByteArray(data), len(data))
        return len(data)


with tempfile.TemporaryFile() as f:
    f.write(b"Hello, JPype!")
    f.seek(0)
    # The Java view of the Python object: the call goes through the Java interface
    stream = jpype.JObject(FileStream(f), StreamPythonInterface)
    dest = JByteArray(10)
    # Bytes land from index 2; 10 is the end index in dest
    buffer = PythonByteList(dest, 2, 10)
    n = stream.readBuffer(buffer, 8)
    print("readBuffer returned", n)
    print("Java byte[]:", list(dest))
    print("as text:", bytes(dest[2:2 + n]).decode())
    buffer.append_elements(JByteArray(b"!"), 1)
    print("after an append past the end:", list(dest))
